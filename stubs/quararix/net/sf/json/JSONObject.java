package quararix.net.sf.json;

/** Stand-in for the BI server's repackaged json-lib JSONObject: hands on to org.json. */
public class JSONObject extends org.json.JSONObject {
}
