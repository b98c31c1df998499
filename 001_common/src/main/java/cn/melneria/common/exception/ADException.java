/*
 * A checked exception that carries a short string code, a description and optionally the exception
 * it wraps. The static code strings are grouped by their leading digit, and callers pass one of
 * them as the first constructor argument. toString builds the text from the description, the code
 * and any wrapped exception, and getMessage returns that same text, so either one gives identical
 * output when logged.
 */
package cn.melneria.common.exception;

public class ADException extends Exception {
	
	public static String ADEXCEPTION_ID_SYSTEM_EXCEPTION = "000";
	public static String ADEXCEPTION_ID_LOCATION_NOT_FOUND = "001";
	public static String ADEXCEPTION_ID_AD_NOT_FOUND = "002";
	public static String ADEXCEPTION_ID_CONFUSED_AD_CLICK = "003";
	
	public static String ADEXCEPTION_ID_AD_CONNECT_REFUSED = "100";
	public static String ADEXCEPTION_ID_AD_CONNECT_SERVER_NOT_ACCEPT = "101";
	public static String ADEXCEPTION_ID_AD_CONNECT_SERVER_NO_FILE_SEND = "102";
	
	public static String ADEXCEPTION_ID_AD_GENERATING_MESSAGE_FILE = "200";
	public static String ADEXCEPTION_ID_AD_FAILED_GENERATE_MESSAGE_FILE = "201";
	
	public static String ADEXCEPTION_ID_AD_NOT_COMPLETED = "300";
	public static String ADEXCEPTION_ID_SHOWER_NOT_FOUND = "301";
	
	public static String ADEXCEPTION_ID_COUNT_RECORD_INVALID = "400";
	public static String ADEXCEPTION_ID_COUNT_RECORD_PROCESS_FAIL = "401";
	
	public static String ADEXCEPTION_ID_MESSAGE_FILE_VALID_FAIL = "501"; 
	
	public static String ADEXCEPTION_ID_INSERT_CLOB_FIELD_FAIL = "601";
	public static String ADEXCEPTION_ID_PROCESS_INLINE_AD_FAIL = "602";
	
	/**
	 * All three fields are set once by a constructor; the two-argument constructor leaves
	 * systemExceObj null.
	 */
	public final String exceptionID;
	public final String exceDesc;
	public final Exception systemExceObj;

	public ADException(String pExceID, String pDesc) {
		exceptionID = pExceID;
		exceDesc = pDesc;
		systemExceObj = null;
	}
	
	public ADException(String pExceID, String pDesc, Exception pexce) {
		exceptionID = pExceID;
		exceDesc = pDesc;
		systemExceObj = pexce;
	}
	

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append(exceDesc).append("(Exception ID:")
			.append(exceptionID).append(")");
		// The wrapped exception is appended on a new line only when one was given; otherwise the
		// result is just, for example, "Not found(Exception ID:002)".
		if(systemExceObj != null){
			sb.append("\nThe system returned exception:")
				.append(systemExceObj.toString());
		}
		return sb.toString();
	}


	/**
	 * The constructors never pass a message to Exception, so without this override getMessage
	 * would return null.
	 */
	@Override
	public String getMessage() {
		return this.toString();
	}
	
	

}
