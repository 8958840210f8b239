/*
 * Shows the matches for one selected date in an expandable list fetched over HTTP. Around the list
 * sit a seven-day strip, week paging, a 42-cell popup calendar and a category filter popup.
 * onCreateView builds the views, starts a named message queue, creates the two reply handlers and
 * requests today's matches; onDestroy stops that queue. Every date choice, from the strip or the
 * popup, goes through setTargetDate, which stores the date string, shows it and sends the request,
 * and the reply handler then rebuilds global_arr and refreshes the adapter. target holds the
 * selected date and weekCursor the shown week; setTextDay redraws the strip from weekCursor and
 * highlights target.
 */
package com.jallevan.app.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.JingCaiXQActivity;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.adapter.BifenExpandListAdapter;
import com.jallevan.app.adapter.GlobalAdapter;
import com.jallevan.app.tool.Tool;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * The fragment is its own click and item listener, so onClick and onItemClick branch on view ids.
 * The state shared between handlers is target, weekCursor, the slot dates in calendars, the
 * request inputs targetDate and game_category_id, and the match rows in global_arr.
 */
public class FragmentBiFen_Test extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ExpandableListView mExpandableListView = null;
    /**
     * Set by setActivity and used as the context for toasts, the adapter and every Tool call, so
     * setActivity must be called before onCreateView runs.
     */
    MainActivity main;
    //我的竞彩分类的数据源
    ArrayList<HashMap<String, String>> category_list;
    //我的竞彩分类的PopupWindow
    PopupWindow category_popup;
    //分类的id
    String game_category_id = null;
    //消息队列名
    String MESSAGEQUEESNAME = getClass().getName() + hashCode();
    //所有比赛列表的数据源
    ArrayList<HashMap<String, String>> global_arr;

    GlobalAdapter globalAdapter;
    //增加一周或者减少一周的时间
    Calendar weekCursor;
    //目标时间
    Calendar target;

    /**
     * 赛事分类按钮
     */
    ImageView calendar_btn;
    /**
     * Click listener for the 42 cells of the popup calendar; it is handed to Tool.initCalendar in
     * onClick and maps each cell id to an entry of date_time.
     */
    View.OnClickListener onClickListener;
    /**
     * Receives the category list reply requested by the calendar_btn tap and builds category_popup
     * from it.
     */
    Handler category_handler;
    /**
     * Receives every match-list reply sent by sendHttpRequest and rebuilds global_arr from it.
     */
    Handler handler;
    /**
     * Holds the same global_arr list object that the handler clears and refills, so
     * notifyDataSetChanged alone shows new rows.
     */
    BifenExpandListAdapter adapter;
    /**
     * global_list显示全部列表数据
     */
    ExpandableListView global_list;
    /**
     * calendar_time显示目标时间
     * ll_date整体布局的日期部分
     */
    TextView calendar_time;
    LinearLayout ll_date;
    /**
     * 整个界面
     */
    LinearLayout bifen_layout;
    /**
     * 日期控件用于显示几号
     */
    TextView day1, day2, day3, day4, day5, day6, day7;
    /**
     * 日期控件用于显示星期几
     */
    TextView week1, week2, week3, week4, week5, week6, week7;
    /**
     * 日期控件用于点击
     */
    LinearLayout d1, d2, d3, d4, d5, d6, d7;
    /**
     * 日期控件
     */
    List<TextView> days, weeks;
    /**
     * The seven tappable slot containers. Index i matches days, weeks and calendars at the same
     * index, and is view day(i+1).
     */
    List<LinearLayout> ds;
    /**
     * 根据这些时间是否是现在，来判断当前展示时间在本周的什么时间，以便隐藏以后该显示的时间
     */
    List<Calendar> calendars;
    //上一周、下一周按钮和初始日历
    ImageView calendar_last, calendar_next, init_calendar;
    //如果当前日期没有比赛,显示此界面
    TextView bifen_empty;
    //弹出日历的弹出框
    PopupWindow calendar;
    //日历弹出框中0-41个日期
    ArrayList<Calendar> date_time;
    //拼装进http请求的时间
    String targetDate;

    // 覆写onCreateView方法，用于生成该Fragment的视图
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        //获取这个frgment内容
        View view = inflater.inflate(R.layout.fra_faxian, null);
        // Must run first, because it creates target (read two lines below) and draws the first
        // strip.
        initView(view);

        // Started before any request is sent, since sendHttpRequest and the category request both
        // name this queue.
        FEMessageQueue.startMessageQueue(MESSAGEQUEESNAME);

        // The handlers must exist before setTargetDate, because that call sends the first request
        // and passes handler for the reply.
        initHandler();
        global_arr = new ArrayList<>();
        String date = new SimpleDateFormat("yyyy-MM-dd").format(target.getTime());
        setTargetDate(date);
        // Created after the first request has been sent; the reply handler uses adapter, so it
        // must be assigned by the time that reply is handled.
        adapter = new BifenExpandListAdapter(
                main, global_arr, global_list);
        //设置每个Group组的点击事件
        global_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView,
                                        View view, int i, long l) {
                // The group click opens the detail screen for the tapped row's game_id, and only
                // while the fragment is attached, since getActivity is null otherwise.
                if (getActivity() != null) {
                    Intent intentDetail = new Intent(getActivity(), JingCaiXQActivity.class);
                    intentDetail.putExtra("game_id", global_arr.get(i).get("game_id"));
                    getActivity().startActivity(intentDetail);
                }
                // Returning true marks the click as handled, so the group neither expands nor
                // collapses on a tap.
                return true;
            }
        });
        global_list.setDivider(null);
        global_list.setAdapter(adapter);
        // A null indicator removes the expand arrow from the group rows.
        global_list.setGroupIndicator(null);

        return view;
    }

    /**
     * Looks up all views, wires their listeners and sets up the date state. It sets target to now
     * before the first setTextDay, because isNow reads target to choose the highlighted slot.
     */
    public void initView(View view) {
        calendar_last = (ImageView) view.findViewById(R.id.calendar_last);
        calendar_next = (ImageView) view.findViewById(R.id.calendar_next);

        d1 = (LinearLayout) view.findViewById(R.id.day1);
        d2 = (LinearLayout) view.findViewById(R.id.day2);
        d3 = (LinearLayout) view.findViewById(R.id.day3);
        d4 = (LinearLayout) view.findViewById(R.id.day4);
        d5 = (LinearLayout) view.findViewById(R.id.day5);
        d6 = (LinearLayout) view.findViewById(R.id.day6);
        d7 = (LinearLayout) view.findViewById(R.id.day7);


        ll_date = (LinearLayout) view.findViewById(R.id.ll_date);

        day1 = (TextView) view.findViewById(R.id.calendar_weekofday1);
        day2 = (TextView) view.findViewById(R.id.calendar_weekofday2);
        day3 = (TextView) view.findViewById(R.id.calendar_weekofday3);
        day4 = (TextView) view.findViewById(R.id.calendar_weekofday4);
        day5 = (TextView) view.findViewById(R.id.calendar_weekofday5);
        day6 = (TextView) view.findViewById(R.id.calendar_weekofday6);
        day7 = (TextView) view.findViewById(R.id.calendar_weekofday7);

        bifen_layout = (LinearLayout) view.findViewById(R.id.bifen_layout);
        calendar_time = (TextView) view.findViewById(R.id.calendar_date);


        week1 = (TextView) view.findViewById(R.id.calendar_week1);
        week2 = (TextView) view.findViewById(R.id.calendar_week2);
        week3 = (TextView) view.findViewById(R.id.calendar_week3);
        week4 = (TextView) view.findViewById(R.id.calendar_week4);
        week5 = (TextView) view.findViewById(R.id.calendar_week5);
        week6 = (TextView) view.findViewById(R.id.calendar_week6);
        week7 = (TextView) view.findViewById(R.id.calendar_week7);

        bifen_empty = (TextView) view.findViewById(R.id.bifen_empty);
        calendar_btn = (ImageView) view.findViewById(R.id.calendar_btn);

        global_list = (ExpandableListView) view.findViewById(R.id.expandlistview);


        init_calendar = (ImageView) view.findViewById(R.id.init_calendar);


        //设置列表和按钮的监听
        global_list.setOnItemClickListener(this);
        init_calendar.setOnClickListener(this);
        d1.setOnClickListener(this);
        d2.setOnClickListener(this);
        d3.setOnClickListener(this);
        d4.setOnClickListener(this);
        d5.setOnClickListener(this);
        d6.setOnClickListener(this);
        d7.setOnClickListener(this);
        calendar_last.setOnClickListener(this);
        calendar_next.setOnClickListener(this);
        calendar_btn.setOnClickListener(this);

        // These four lists are filled in the same slot order, so an index picks the same day in
        // all of them.
        days = new ArrayList<>();
        weeks = new ArrayList<>();
        ds = new ArrayList<>();
        calendars = new ArrayList<>();
        // Seven placeholders, one per slot; setTextDay overwrites each with that slot's date
        // before any tap reads it.
        calendars.add(Calendar.getInstance());
        calendars.add(Calendar.getInstance());
        calendars.add(Calendar.getInstance());
        calendars.add(Calendar.getInstance());
        calendars.add(Calendar.getInstance());
        calendars.add(Calendar.getInstance());
        calendars.add(Calendar.getInstance());


        //添加显示对应的显示日期的控件
        days.add(day1);
        days.add(day2);
        days.add(day3);
        days.add(day4);
        days.add(day5);
        days.add(day6);
        days.add(day7);

        //添加显示对应的星期几的控件
        weeks.add(week1);
        weeks.add(week2);
        weeks.add(week3);
        weeks.add(week4);
        weeks.add(week5);
        weeks.add(week6);
        weeks.add(week7);

        //添加控件的对应关系
        ds.add(d1);
        ds.add(d2);
        ds.add(d3);
        ds.add(d4);
        ds.add(d5);
        ds.add(d6);
        ds.add(d7);

        //搞一个今天
        target = Calendar.getInstance();
        target.setTime(new Date());

        // The 42 popup entries must exist before the popup is built, since the popup listener
        // reads date_time.get(0) to get(41).
        date_time = new ArrayList<>();
        initArr();
        category_list = new ArrayList<>();

        // weekCursor marks the strip's week. The last and next buttons move it, not target, so
        // browsing weeks neither changes the selected date nor sends a request.
        weekCursor = Calendar.getInstance();
        weekCursor.setTime(target.getTime());
        // First draw of the strip: the week that contains today, with today highlighted as the
        // selected day.
        setTextDay(weekCursor);

        // Handles a tap on a popup cell. It makes the cell's date the new target, requests that
        // date, moves the strip to its week and closes the popup.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.getTime();
                Date select_time;
                switch (v.getId()) {
                    // Cell id dayN reads date_time index N-2: day2 gives index 0 and day43 gives
                    // index 41, which covers all 42 entries.
                    case R.id.day2:
                        select_time = date_time.get(0).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day3:
                        select_time = date_time.get(1).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day4:
                        select_time = date_time.get(2).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day5:
                        select_time = date_time.get(3).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day6:
                        select_time = date_time.get(4).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day7:

                        select_time = date_time.get(5).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day8:

                        select_time = date_time.get(6).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day9:

                        select_time = date_time.get(7).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day10:

                        select_time = date_time.get(8).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day11:

                        select_time = date_time.get(9).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day12:

                        select_time = date_time.get(10).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day13:

                        select_time = date_time.get(11).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day14:

                        select_time = date_time.get(12).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day15:

                        select_time = date_time.get(13).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day16:

                        select_time = date_time.get(14).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day17:

                        select_time = date_time.get(15).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day18:

                        select_time = date_time.get(16).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day19:

                        select_time = date_time.get(17).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day20:

                        select_time = date_time.get(18).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day21:

                        select_time = date_time.get(19).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day22:

                        select_time = date_time.get(20).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day23:

                        select_time = date_time.get(21).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day24:

                        select_time = date_time.get(22).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day25:

                        select_time = date_time.get(23).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day26:

                        select_time = date_time.get(24).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day27:

                        select_time = date_time.get(25).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day28:

                        select_time = date_time.get(26).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day29:

                        select_time = date_time.get(27).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day30:

                        select_time = date_time.get(28).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day31:

                        select_time = date_time.get(29).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day32:

                        select_time = date_time.get(30).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day33:

                        select_time = date_time.get(31).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day34:

                        select_time = date_time.get(32).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day35:

                        select_time = date_time.get(33).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day36:

                        select_time = date_time.get(34).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day37:

                        select_time = date_time.get(35).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day38:

                        select_time = date_time.get(36).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day39:

                        select_time = date_time.get(37).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day40:

                        select_time = date_time.get(38).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day41:

                        select_time = date_time.get(39).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day42:

                        select_time = date_time.get(40).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                    case R.id.day43:

                        select_time = date_time.get(41).getTime();
                        target.setTime(select_time);
                        setTargetDate(new SimpleDateFormat("yyyy-MM-dd").format(select_time));
                        break;
                }
                // After a cell tap the strip jumps to the week holding the new target. An id that
                // no case matches leaves target unchanged, but the strip is still redrawn and the
                // popup still closed.
                weekCursor.setTime(target.getTime());
                setTextDay(weekCursor);
                // calendar is the popup stored by the init_calendar tap in onClick, so this
                // listener expects that popup to exist.
                calendar.dismiss();
            }
        };
    }

    /**
     * Fills date_time with 42 Calendar objects, one per popup cell, so indexes 0 to 41 are valid.
     */
    public void initArr() {
        for (int i = 0; i < 42; i++) {
            Calendar c = Calendar.getInstance();
            date_time.add(c);
        }
    }

    /**
     * Requests the matches for targetDate under the current category filter. A null
     * game_category_id stands for all categories.
     */
    private void sendHttpRequest() {
        Tool.httpGet_Game(main, MESSAGEQUEESNAME, "get_game" + hashCode(),
                handler,
                targetDate,
                game_category_id);

    }

    public void initHandler() {

        // Parses a match-list reply. On any data it rebuilds the list; with none it swaps the list
        // for the empty view.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only HTTP reply messages are handled; any other what value is ignored.
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent != null) {
                        if (resultJSONObject == null) {
                            return;
                        }
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        // A reply missing code or msg is dropped entirely, and the list keeps
                        // showing the previous date's rows.
                        if (!code.equals("none") && !message.equals("none")) {
                            switch (code) {
                                // 50501, 50502 and 50500 only show a toast and then fall through
                                // to parse the data. A reply without data.lst_guess then hides the
                                // previously shown list.
                                case "50501":
                                    Toast.makeText(main, "传入日期不规范", Toast.LENGTH_SHORT).show();
                                    break;
                                case "50502":
                                    Toast.makeText(main, "查询日期大于当前时间", Toast.LENGTH_SHORT).show();
                                    break;
                                case "50500":
                                    //没有数据的时候
                                    Toast.makeText(main, "当前日期没有已颁布结果的比赛", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    break;
                            }
                            // The empty-array default turns a missing data.lst_guess path into the
                            // empty-view branch below.
                            JSONArray lst_guess_arr = FEJson.GetJSONArrayDefault(resultJSONObject, new JSONArray(), "data", "lst_guess");
                            if (lst_guess_arr.length() != 0) {
                                // Old rows are cleared only when the reply carries entries, so a
                                // failed or empty reply never clears the data here.
                                global_arr.clear();
                                global_list.setVisibility(View.VISIBLE);
                                bifen_empty.setVisibility(View.GONE);
                                for (int i = 0; i < lst_guess_arr.length(); i++) {
                                    try {
                                        JSONObject lst_guess = lst_guess_arr.getJSONObject(i);

                                        String title = FEJson.GetStringDefault(lst_guess, "none", "title");
                                        String start_day = FEJson.GetStringDefault(lst_guess, "none", "start_day");
                                        String start_time = FEJson.GetStringDefault(lst_guess, "none", "start_time");
                                        String round = FEJson.GetStringDefault(lst_guess, "none", "round");
                                        String category_logo = FEJson.GetStringDefault(lst_guess, "none", "category_logo");
                                        String game_id = FEJson.GetStringDefault(lst_guess, "none", "game_id");
                                        JSONObject obj_main_guess = FEJson.GetJSONObjectDefault(lst_guess, new JSONObject(), "obj_main_guess");
                                        JSONArray lst_child_guess = FEJson.GetJSONArrayDefault(lst_guess, new JSONArray(), "lst_child_guess");
                                        //判断obj_main及各字段是否是非正常数据
                                        if (!obj_main_guess.equals(new JSONObject()) && !title.equals("none")
                                                && !start_day.equals("none") && !start_time.equals("none")
                                                && !round.equals("none") && !category_logo.equals("none")
                                                && !game_id.equals("none")) {
                                                    // Reached only when none of the string fields fell
                                                    // back to the "none" default; an entry missing any
                                                    // of them is dropped without a message. If every
                                                    // entry is dropped, the list stays visible but
                                                    // empty.
                                                    HashMap<String, String> hm = new HashMap<String, String>();
                                                    hm.put("title", title);
                                                    hm.put("start_day", start_day);
                                                    hm.put("start_time", start_time);
                                                    hm.put("round", round);
                                                    hm.put("category_logo", category_logo);
                                                    // The nested guess data is stored as JSON text,
                                                    // because every row is a String-to-String map.
                                                    hm.put("obj_main_guess", obj_main_guess.toString());
                                                    hm.put("game_id", game_id);
                                                    //是否点击过的标志
                                                    hm.put("isPressed", "no");
                                                    if (lst_child_guess.length() != 0) {
                                                        hm.put("lst_child_guess", lst_child_guess.toString());
                                                    } else {
                                                        // A null value marks a match with no child guesses,
                                                        // so the row's children can be told apart from an
                                                        // empty list.
                                                        hm.put("lst_child_guess", null);
                                                    }
                                                    global_arr.add(hm);
                                        }
                                    } catch (JSONException e) {
                                        // A malformed entry stops the loop and skips the adapter
                                        // refresh below, so global_arr (already cleared and partly
                                        // refilled) can differ from what is shown until the next
                                        // reply.
                                        return;
                                    }
                                }
                                Log.d("logd", "global_arr size =  " + global_arr.size());
                                try {
                                    // Adapter errors are caught and logged so that a bad row
                                    // cannot end the handler.
                                    adapter.setDatas(global_arr);
                                    adapter.notifyDataSetChanged();
                                    // Scrolls back to the first match, since the rows now belong
                                    // to another date or category.
                                    global_list.setSelection(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // global_arr keeps its old rows here; only the visibility changes
                                // to show the empty text.
                                global_list.setVisibility(View.GONE);
                                bifen_empty.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        };

        // Parses the category reply into category_list and builds the category popup from it, once
        // per calendar_btn tap.
        category_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent != null) {
                        if (resultJSONObject == null) {
                            return;
                        }
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        if (!code.equals("none") && !message.equals("none")) {
                            JSONArray lst_game_category = FEJson.GetJSONArrayDefault(resultJSONObject, new JSONArray(), "data", "lst_game_category");
                            if (lst_game_category.length() != 0) {
                                // The list is rebuilt from scratch, and row 0 is always the
                                // synthetic "全部" entry with id "-1", which onItemClick turns into
                                // a null filter.
                                category_list.clear();
                                HashMap<String, String> hashmap = new HashMap<>();
                                hashmap.put("game_category_id", "-1");
                                hashmap.put("game_category_name", "全部");
                                hashmap.put("game_category_logo", "无");
                                category_list.add(hashmap);
                                for (int i = 0; i < lst_game_category.length(); i++) {
                                    //游戏类别实体
                                    HashMap<String, String> hm = new HashMap<>();
                                    try {
                                        JSONObject lst_game_json = lst_game_category.getJSONObject(i);
                                        String game_category_id = FEJson.GetStringDefault(lst_game_json,
                                                "none",
                                                "game_category_id");
                                        String game_category_name = FEJson.GetStringDefault(lst_game_json,
                                                "none", "game_category_name");
                                        String game_category_logo = FEJson.GetStringDefault(lst_game_json,
                                                "none", "game_category_logo");
                                        if (!game_category_id.equals("none") && !game_category_name.equals("none") && !game_category_logo.equals("none")) {
                                            hm.put("game_category_id", game_category_id);
                                            hm.put("game_category_name", game_category_name);
                                            hm.put("game_category_logo", game_category_logo);
                                            category_list.add(hm);
                                        } else {
                                            // An entry missing any field ends parsing early.
                                            // category_popup is then not rebuilt, and
                                            // category_list holds only the rows read so far.
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        return;
                                    }
                                }
                                // Built only after every entry was read. This fragment is passed
                                // along, and onItemClick handles taps from a list whose id is
                                // calendar_list.
                                category_popup = Tool.initCalendars(main, FragmentBiFen_Test.this,
                                        bifen_layout, category_list);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Redraws the seven-day strip for the week that holds the given date, from Sunday in slot 0 to
     * Saturday in slot 6. The parameter shadows the field target, and isNow reads the field, so
     * the selected day stays highlighted only while it lies in the shown week.
     */
    public void setTextDay(Calendar target) {
        clear_bg();
        // Works on a copy, so the caller's Calendar (normally weekCursor) is not moved by the day
        // stepping below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(target.getTime());
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week is the slot index. For a
        // Wednesday the 15th, week is 3 and slots 0 to 6 show 12 to 18.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1; //目标日期星期几，0-6
        int day = calendar.get(Calendar.DAY_OF_MONTH); //目标日期的几号
        days.get(week).setText(day + "");
        // Each slot's Calendar keeps the given date's time of day, which isNow compares against
        // the current time in milliseconds.
        calendars.get(week).setTime(calendar.getTime());
        long t = calendar.getTimeInMillis();
        isNow(week, t);
        //日历向前
        for (int i = week - 1; i >= 0; i--) {
            //向前减少1天
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            // Calendar.add carries across months. For a Tuesday the 2nd (week 2), slot 1 shows 1
            // and slot 0 shows the previous month's last day, such as 31.
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            days.get(i).setText(d + "");
            calendars.get(i).setTime(calendar.getTime());
            long t1 = calendars.get(i).getTimeInMillis();
            isNow(i, t1);
        }
        //日历向后
        calendar.setTime(target.getTime());
        // The copy was reset to the given date above, so the forward fill starts from the same day
        // as the backward fill.
        for (int i = week + 1; i <= 6; i++) {
            //向后增加1天
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            days.get(i).setText(d + "");
            calendars.get(i).setTime(calendar.getTime());
            long t2 = calendars.get(i).getTimeInMillis();
            isNow(i, t2);
        }
    }

    /**
     * The only path that changes targetDate. Each call updates the title and sends a new request,
     * so every date choice costs one HTTP call.
     */
    private void setTargetDate(String date) {
        //赋值给目标时间
        targetDate = date;
        //设置标题
        calendar_time.setText(targetDate);
        //进行http请求
        sendHttpRequest();
    }

    //根据t与现在、目标时间的关系设置第i天的显示状态
    public void isNow(int i, long t) {
        // Sets slot i's clickability and colours from how its time t compares with the current
        // time, then adds the today and selected marks.
        long n = Calendar.getInstance().getTimeInMillis();
        String nstr = new SimpleDateFormat("yyyy-MM-dd").format(n);
        String tstr = new SimpleDateFormat("yyyy-MM-dd").format(t);
        // The pattern has three y's, but SimpleDateFormat truncates the year only for a count of
        // two, so for four-digit years tarstr and tstr match whenever the dates are equal.
        String tarstr = new SimpleDateFormat("yyy-MM-dd").format(target.getTimeInMillis());
        // A later time disables the slot and greys its number, and an earlier time enables it. A
        // time exactly equal to now in milliseconds changes neither, and keeps the clickability
        // from the last draw.
        if (t > n) {
            //以后的时间不能点击
            ds.get(i).setClickable(false); //不可点击
            days.get(i).setTextColor(Color.parseColor("#b6b6b6")); //置灰
            weeks.get(i).setTextColor(Color.parseColor("#000000"));
        } else if (t < n) {
            //之前时间就显示
            ds.get(i).setClickable(true); //可点击
            days.get(i).setTextColor(Color.parseColor("#000000")); //显示
            weeks.get(i).setTextColor(Color.parseColor("#000000")); //显示
        }
        // Today's slot is drawn in red whatever the branch above chose, so today stays marked even
        // when disabled.
        if (nstr.equals(tstr)) {
            weeks.get(i).setTextColor(Color.parseColor("#FF0000")); //显示
            days.get(i).setTextColor(Color.parseColor("#FF0000")); //显示
        }
        // The grey background moves to this slot only when it holds the selected date; in any
        // other week, clear_bg has left every slot white.
        if (tarstr.equals(tstr)) {
            select_bg(i);
        }
    }

    /**
     * Gives the slot at position the grey selected background and resets the other six to white. A
     * position outside 0 to 6 leaves all of them white.
     */
    public void select_bg(int position) {
        for (int i = 0; i < ds.size(); i++) {
            if (i == position) {
                ds.get(i).setBackgroundColor(Color.parseColor("#ededed")); //显示
            } else {
                ds.get(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
    }


    /**
     * Resets all seven slots to a white background and black text before a redraw. Clickability is
     * not reset; isNow sets it per slot.
     */
    public void clear_bg() {
        for (int i = 0; i < ds.size(); i++) {
            ds.get(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
            weeks.get(i).setTextColor(Color.parseColor("#000000")); //显示
            days.get(i).setTextColor(Color.parseColor("#000000")); //显示
        }
    }

    /**
     * Must be called before the view is created, since onCreateView and the handlers use main.
     */
    public void setActivity(MainActivity activity) {
        this.main = activity;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported in pairs from onResume and onPause under the same page
        // name.
        MobclickAgent.onPageStart("FragmentBiFena"); //统计页面

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FragmentBiFena");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue started in onCreateView. Its name is this instance's class name plus its
        // hash code, so other instances' queues are not affected.
        if (MESSAGEQUEESNAME != null) {
            FEMessageQueue.stopMessageQueue(MESSAGEQUEESNAME);
        }
    }

    @Override
    public void onClick(View v) {

        // Slot view dayN maps to calendars index N-1. The highlight is applied before the request,
        // so it shows at once. weekCursor is not moved, because the tapped day is already in
        // the shown week.
        switch (v.getId()) {
            case R.id.day2:
                select_bg(1);
                target.setTimeInMillis(calendars.get(1).getTimeInMillis());
                String date = new SimpleDateFormat("yyyy-MM-dd").format(target.getTime());
                setTargetDate(date);
                break;
            case R.id.day3:

                select_bg(2);
                target.setTimeInMillis(calendars.get(2).getTimeInMillis());
                date = new SimpleDateFormat("yyyy-MM-dd").format(target.getTime());
                setTargetDate(date);
                break;
            case R.id.day4:
                select_bg(3);
                target.setTimeInMillis(calendars.get(3).getTimeInMillis());
                date = new SimpleDateFormat("yyyy-MM-dd").format(target.getTime());
                setTargetDate(date);
                break;
            case R.id.day5:
                select_bg(4);
                target.setTimeInMillis(calendars.get(4).getTimeInMillis());
                date = new SimpleDateFormat("yyyy-MM-dd").format(target.getTime());
                setTargetDate(date);
                break;
            case R.id.day6:
                select_bg(5);
                target.setTimeInMillis(calendars.get(5).getTimeInMillis());
                date = new SimpleDateFormat("yyyy-MM-dd").format(target.getTime());
                setTargetDate(date);
                break;
            case R.id.day7:
                select_bg(6);
                target.setTimeInMillis(calendars.get(6).getTimeInMillis());
                date = new SimpleDateFormat("yyyy-MM-dd").format(target.getTime());
                setTargetDate(date);
                break;
            case R.id.init_calendar:
                // A new popup is built on each tap. It holds target, date_time and
                // onClickListener, and is stored in calendar so that a cell tap can dismiss it.
                calendar = Tool.initCalendar(main, bifen_layout, target, date_time, onClickListener);
                break;
            case R.id.calendar_last:
                // Pages the strip by one week without touching target: from a Wednesday the 15th
                // the strip moves to the week of the 8th and shows 5 to 11.
                weekCursor.add(Calendar.DAY_OF_MONTH, -7);
                setTextDay(weekCursor);
                break;
            case R.id.day1:
                select_bg(0);
                target.setTimeInMillis(calendars.get(0).getTimeInMillis());
                date = new SimpleDateFormat("yyyy-MM-dd").format(target.getTime());
                setTargetDate(date);
                break;
            case R.id.calendar_next:
                weekCursor.add(Calendar.DAY_OF_MONTH, 7);
                setTextDay(weekCursor);
                break;
            case R.id.calendar_btn:
                // Only sends the category request; category_handler builds and shows the popup
                // when the reply arrives.
                Tool.httpCalendar(main, MESSAGEQUEESNAME, "game_category", category_handler);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item taps are told apart by the id of the parent list, either the category popup's list
        // or the match list.
        int v_id = parent.getId();
        switch (v_id) {
            case R.id.calendar_list:
                // The "全部" row's "-1" becomes a null filter, and any other row's id is sent as it
                // is.
                game_category_id = category_list.get(position).get("game_category_id").equals("-1") ? null : category_list.get(position).get("game_category_id");
                category_popup.dismiss();
                // Re-requests the same targetDate under the new filter; the shown date and the
                // strip are unchanged.
                sendHttpRequest();
                break;
            case R.id.global_list:
                // Opens the detail screen for the tapped row's game_id, and only while the
                // fragment is attached to an activity.
                if (getActivity() != null) {
                    Intent intentDetail = new Intent(getActivity(), JingCaiXQActivity.class);
                    intentDetail.putExtra("game_id", global_arr.get(position).get("game_id"));
                    startActivity(intentDetail);
                }
                break;
        }
    }
}
