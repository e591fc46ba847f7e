/**
 * Parses one "key=value" line per call into public fields, matching the key case-insensitively.
 * The id, name and size fields keep the whole trimmed line, key included, while sid keeps only the
 * value. Mimetype, resolution, desc and length are accepted and dropped, and any other key throws.
 */
public class FileParams {

    public String name;
    public String id;
    public String size;
    public String sid;
    
    public FileParams() {
    }

    public void parse(String line) throws Exception {
        if (line.toLowerCase().startsWith("id=")) {
            id = line.trim();
        } else if (line.toLowerCase().startsWith("mimetype=")) {
            // accepted but not used
        } else if (line.toLowerCase().startsWith("name=")) {
            name = line.trim();
        } else if (line.toLowerCase().startsWith("size=")) {
            size = line.trim();
        } else if (line.toLowerCase().startsWith("sid=")) {  
            // Takes the text after the first '=' and trims it, e.g. "SID= ab " becomes "ab".
            sid = line.substring(line.indexOf('=') + 1).trim();
        } else if (line.toLowerCase().startsWith("resolution=")) {
            // accepted but not used
        } else if (line.toLowerCase().startsWith("desc=")) { 
            // accepted but not used
        } else if (line.toLowerCase().startsWith("length=")) { 
            // accepted but not used
        } else {
	// A line with leading spaces also ends here, because the key is tested before trimming.
	throw new Exception("Unkown parameter: " + line);
        }
    }
}
