package sccp.fecore.http;

/**
 * One file of an upload: sent as the multipart part named formid.
 */
public class FEHttpfileParam {
	public String formid;
	public String filePath;
	
	public FEHttpfileParam(String formid,String filePath){
		this.formid = formid;
		this.filePath = filePath;
	}
}
