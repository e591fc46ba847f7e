/**
 * Parses session lines the same way as FileParams: did keeps the trimmed whole line and sid only
 * its value. Unlike FileParams, keys that are not recognised are silently ignored.
 */
public class SessionParams {

    public String did;
    public String sid;

    public SessionParams() {
    }

    public void parse(String line) throws Exception {
        if (line.toLowerCase().startsWith("did=")) {  
            did = line.trim();
        } else if (line.toLowerCase().startsWith("pid=")) {  
            // accepted but not used
        } else if (line.toLowerCase().startsWith("dirname=")) { 
            // accepted but not used
        }else if (line.toLowerCase().startsWith("sid=")) {  
            sid = line.substring(line.indexOf('=') + 1).trim();
        }
    }
}
