/*
 * Talks to a picture server over HTTP. login posts a multipart form and stores the returned
 * service URLs and session id on the shared static app object. The directory list, directory
 * contents, thumbnails, previews, item deletion and picture uploads are then requested from those
 * URLs, with the session id as the first query component. Each request's text body is split into
 * trimmed rows by splitLines and passed to handleResponse, whose context number selects how the
 * rows after the status line are read. The calls depend on one another in order: login fills the
 * URLs and session, fetchDirectoryList fills app.cacheEntry for fetchDirectoryContents and
 * uploadPicture, and fetchDirectoryContents fills app.pictureDetails for the item and thumbnail
 * calls. Each method checks app.nextState for -1 before network steps and throws to abort.
 */
import com.siemens.mp.io.file.FileConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * A class for sending and receiving messages over the Internet.
 */
public class PictureUploader {

    // Buffer for copying file data into the upload stream.
    private byte[] buffer = new byte[512];

    // Our Binary image buffer and its length
    public byte data[];

    /**
     * After fetchItemPreview reads an image/jpg body, the bytes are in the data field and this
     * holds their count.
     */
    public int dataLength;

    // Reference to the main application.
    static PicUp app;

    /**
     * app is static, so every uploader instance shares the application passed to the most recent
     * constructor.
     */
    public PictureUploader(PicUp app) {
        this.app = app;
    }


    /**
     * Evaluate a server response. The first row holds the status code,
     * context selects how the remaining rows are read.
     */
    public int handleResponse(String[] rows, int context) throws Exception {
        // A null or empty row array is reported as an exception rather than as a status.
        if (rows != null && rows.length > 0) {
            // Row 0 must be an integer, or parseInt throws NumberFormatException. Status 0 means
            // success; any other value skips the parsing below and is still returned.
            int response = Integer.parseInt(rows[0]);

            if (response == 0) {

                // Callers pass 0 for login, 1 for upload, 2 for the directory list, 3 for
                // directory contents, 4 for item fetches and 5 for delete.
                switch (context) {
                    case 0:
                        // Each later row is a key=value pair, matched on a lowercased key prefix.
                        // The value is everything after the first '=', trimmed, so "SID= a=1 "
                        // yields "a=1".
                        for (int i = 1; i < rows.length; i++) {
                            if (rows[i].toLowerCase().startsWith("createdirurl=")) {
                                // createdirurl is accepted but not used
                            } else if (rows[i].toLowerCase().startsWith("uploadurl=")) {
                                app.uploadUrl = rows[i].substring(rows[i].indexOf('=') + 1).trim();
                            } else if (rows[i].toLowerCase().startsWith("dirlisturl=")) {
                                app.dirListUrl = rows[i].substring(rows[i].indexOf('=') + 1).trim();
                            } else if (rows[i].toLowerCase().startsWith("dircontentsurl=")) {
                                app.dirContentsUrl = rows[i].substring(rows[i].indexOf('=') + 1).trim();
                            } else if (rows[i].toLowerCase().startsWith("getitemurl=")) {
                                app.getItemUrl = rows[i].substring(rows[i].indexOf('=') + 1).trim();
                            } else if (rows[i].toLowerCase().startsWith("deletedirurl=")) {
                                // deletedirurl is accepted but not used
                            } else if (rows[i].toLowerCase().startsWith("deleteitemurl=")) {
                                app.deleteItemUrl = rows[i].substring(rows[i].indexOf('=') + 1).trim();
                            } else if (rows[i].toLowerCase().startsWith("sid=")) {
                                app.sessionId = rows[i].substring(rows[i].indexOf('=') + 1).trim();
                            } else if (rows[i].toLowerCase().startsWith("rsurl=")) {
                                // rsurl is accepted but not used
                            } else if (rows[i].toLowerCase().startsWith("version=")) {
                                // version is accepted but not used
                            } else {
                                // Any key without its own branch fails the whole login, so a new
                                // server key needs a branch here.
                                throw new Exception("Unkown Parameter: " + rows[i]);
                            }
                        }
                        break;

                    // Upload and item-fetch responses need nothing beyond the status row.
                    case 1:
                        break;

                    case 2:
                        // Row 1 is the directory count and row 2 the rows per directory. Directory
                        // i reads rows 3+i*valsPerDir onward, so 2 directories with 3 values each
                        // use rows 3-5 and 6-8. A shorter body throws
                        // ArrayIndexOutOfBoundsException.
                        int nrOfDirs = Integer.parseInt(rows[1]);
                        int valsPerDir = Integer.parseInt(rows[2]);
                        app.cacheEntry = null;
                        app.cacheEntry = new SessionParams[nrOfDirs];
                        for (int i = 0; i < app.cacheEntry.length; i++) {
                            app.cacheEntry[i] = new SessionParams();
                            for (int k = 0; k < valsPerDir; k++) {
                                app.cacheEntry[i].parse(rows[i * valsPerDir + k + 3]);
                            }
                        }
                        // The last directory that carries a session id sets app.sessionId; if none
                        // does, the old id stays.
                        for (int i = 0; i < app.cacheEntry.length; i++) {
                            if (app.cacheEntry[i].sid != null) {
                                app.sessionId = app.cacheEntry[i].sid;
                            }
                        }
                        break;

                    case 3:
                        // Row 1 is the announced picture count and row 2 names the directory the
                        // listing belongs to. That name must equal the did of some cached
                        // directory, or the response is rejected.
                        int nrOfPictures = Integer.parseInt(rows[1]);
                        String answerDirectory = rows[2];
                        boolean foundDir = false;
                        for (int i = 0; i < app.cacheEntry.length; i++) {
                            String key = app.cacheEntry[i].did;
                            if (answerDirectory.compareTo(key) == 0) {
                                foundDir = true;
                                break;
                            }
                        }
                        if (foundDir == false) {
                            throw new Exception("No according directory for picture found");
                        }
                        /**
                         * Store the already collected Picture Infos
                         */
                        FileParams[] collectedPictures = null;
                        // When more than one directory is cached, pictures gathered earlier in the
                        // same fetchDirectoryContents pass are kept. With a single directory, the
                        // array is rebuilt from this response alone.
                        if (app.pictureDetails != null && app.cacheEntry.length > 1) {
                            collectedPictures = new FileParams[app.pictureDetails.length];
                            System.arraycopy(app.pictureDetails, 0, collectedPictures, 0, app.pictureDetails.length);
                        }
                        app.pictureDetails = null;
                        int oldCount = 0;
                        if (collectedPictures != null) {
                            oldCount = collectedPictures.length;
                        }
                        // The new array puts this response's pictures first and the kept ones
                        // after them. For example, 4 new plus 6 kept gives 10 slots.
                        app.pictureDetails = new FileParams[nrOfPictures + oldCount];
                        int rowIndex = 3;
                        int k;
                        // Each picture begins with a row giving how many property rows follow, and
                        // each of those is parsed into its FileParams. The loop also stops when
                        // rows run out, leaving k as the number actually parsed.
                        for (k = 0; k < app.pictureDetails.length && rowIndex < rows.length; k++) {
                            app.pictureDetails[k] = new FileParams();
                            int props = Integer.parseInt(rows[rowIndex]);
                            rowIndex++;
                            for (int l = 0; l < props; l++) {
                                app.pictureDetails[k].parse(rows[rowIndex]);
                                rowIndex++;
                            }
                        }

                        // Only pictures parsed in this response are checked; the last one with a
                        // session id sets app.sessionId.
                        for (int i = 0; i < k; i++) {
                            if (app.pictureDetails[i].sid != null) {
                                app.sessionId = app.pictureDetails[i].sid;
                            }
                        }
                        if (collectedPictures != null) {
                            // Kept entries start at index k, so when fewer pictures are parsed
                            // than announced, the trailing slots stay null.
                            System.arraycopy(collectedPictures, 0, app.pictureDetails, k, collectedPictures.length);
                        }
                        break;

                    case 4:
                        break;

                    case 5:
                        // Delete responses may carry free=, which is read and ignored, and sid=,
                        // which refreshes the session; any other key throws.
                        for (int i = 1; i < rows.length; i++) {
                            if (rows[i].toLowerCase().startsWith("free=")) {

                            } else if (rows[i].toLowerCase().startsWith("sid=")) {
                                app.sessionId = rows[i].substring(rows[i].indexOf('=') + 1).trim();
                            } else {
                                throw new Exception("Unkown Parameter: " + rows[i]);
                            }
                        }
                        break;

                }
            } else {
                // On failure, row 1 becomes app.errorText only if it has at least two characters;
                // otherwise the previous text stays.
                if (rows.length > 1 && rows[1] != null && rows[1].length() > 1) {
                    app.errorText = rows[1];
                }
            }
            return response;
        } else {
            throw new Exception("No response from server.");
        }
    }

    /**
     * Split a String into lines
     */
    public String[] splitLines(String text) {
        // Each '\n' ends a row, and trimming removes the '\r' of CRLF endings. For "a\r\nb\n\nc"
        // the rows are "a", "b", "" and "c".
        Vector rows = new Vector();
        int oldNewline = -1;
        while (text.indexOf('\n', oldNewline + 1) >= 0) {
            int start = oldNewline + 1;
            oldNewline = text.indexOf('\n', oldNewline + 1);
            rows.addElement(text.substring(start, oldNewline).trim());
        }
        // Text after the last newline becomes a final row only if it is non-empty, so a trailing
        // newline adds no empty row.
        if (text.substring(oldNewline + 1).length() > 0) {
            rows.addElement(text.substring(oldNewline + 1).trim());
        }
        String[] tmpArray = new String[rows.size()];
        rows.copyInto(tmpArray);
        return tmpArray;
    }


    public int fetchDirectoryContents() throws Exception {
        InputStream input = null;
        HttpConnection connection = null;
        int res = 0;
        // The page count and picture list are reset, so the list is built only from the
        // directories fetched below.
        app.maxOuterIndex = 0;
        app.pictureDetails = null;    // collected anew from the directories below
        // One GET is sent per cached directory, with the session id and that directory's did
        // joined by '&' as the raw query. Context 3 then adds each directory's pictures to
        // app.pictureDetails.
        for (int i = 0; i < app.cacheEntry.length; i++) {
            try {
                if (app.nextState == -1) {
                    throw new Exception("Send process aborted");
                }

                String req = app.dirContentsUrl +
                        "?" + app.sessionId + "&" + app.cacheEntry[i].did;
                connection = (HttpConnection) Connector.open(req, Connector.READ);
                connection.setRequestMethod(HttpConnection.GET);
                String pf = System.getProperty("microedition.platform");
                connection.setRequestProperty("User-Agent", "www.photo-tools.example. Picture upload application, running on " + pf);

                if (app.nextState == -1) {
                    throw new Exception("Send process aborted");
                }

                input = connection.openInputStream();

                String contentType = connection.getType();
                // A positive Content-Length is read in one readFully call. When the length is
                // unknown (-1) or 0, the body is read byte by byte to end of stream, with each
                // byte taken as one char.
                int length = (int)connection.getLength();
                StringBuffer text = null;

                if (length > 0) {
                    byte[] data = new byte[length];
                    new DataInputStream(input).readFully(data);
                    text = new StringBuffer(new String(data));
                } else {
                    text = new StringBuffer();
                    int chr;
                    while ((chr = input.read()) != -1) {
                        text.append((char)chr);
                    }
                }

                res = handleResponse(splitLines(new String(text)), 3);
                // Only status 2 is kept; every other status, including 0 and errors, becomes 0.
                // The value returned comes from the last directory only.
                if (res != 2) {
                    res = 0;
                }
            } finally {
                // Each directory's stream and connection are closed in its own iteration, whether
                // parsing succeeded or threw.
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }

        if(app.pictureDetails!=null){
            // maxOuterIndex is the last page index at 12 thumbnails per page. For example, 25
            // pictures give 24/12 = 2, so pages 0-2; 12 pictures give 0.
            app.maxOuterIndex = (app.pictureDetails.length-1) / 12;
        }else{
            app.maxOuterIndex = 0;
        }

        return res;
    }

    /**
     * recieve a list of directories
     */
    public int fetchDirectoryList() throws Exception {
        InputStream input = null;
        HttpConnection connection = null;
        int res = 0;

        try {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            // The query string is just the session id taken from login.
            String req = app.dirListUrl + "?" + app.sessionId;
            connection = (HttpConnection) Connector.open(req, Connector.READ);
            connection.setRequestMethod(HttpConnection.GET);
            String pf = System.getProperty("microedition.platform");
            connection.setRequestProperty("User-Agent", "www.photo-tools.example. Picture upload application, running on " + pf);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            input = connection.openInputStream();

            String contentType = connection.getType();
            int length = (int) connection.getLength();
            StringBuffer text = null;

            // A known length is read in full; otherwise bytes are read until end of stream, one
            // char per byte.
            if (length > 0) {
                byte[] data = new byte[length];
                new DataInputStream(input).readFully(data);
                text = new StringBuffer(new String(data));
            } else {
                text = new StringBuffer();
                int chr;
                while ((chr = input.read()) != -1) {
                    text.append((char)chr);
                }
            }
            // Context 2 rebuilds app.cacheEntry from the body, and the raw status is returned.
            res = handleResponse(splitLines(new String(text)), 2);
        } finally {
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        return res;
    }

    public int login() throws Exception {
        DataInputStream di = null;
        HttpConnection connection = null;
        OutputStream os = null;

        try {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            // Each form part starts with "--" plus this boundary, then its headers, a blank line
            // and the value; the body ends with "--boundary--".
            String boundary = "AaB03x";
            StringBuffer req = new StringBuffer();

            req.append("--" + boundary + "\r\n");
            req.append("Content-Disposition: form-data; name=\"Version\"\r\n");
            req.append("Content-Type: text/plain; charset=utf-8\r\n");
            req.append("\r\n");
            req.append("00.08\r\n");

            req.append("--" + boundary + "\r\n");
            req.append("Content-Disposition: form-data; name=\"Username\"\r\n");
            req.append("Content-Type: text/plain; charset=utf-8\r\n");
            req.append("\r\n");
            // The username is a device property read through System.getProperty. That property
            // must exist, because trim is called on its value.
            req.append(System.getProperty("com.siemens.IMEI").trim() + "\r\n");

            req.append("--" + boundary + "\r\n");
            req.append("Content-Disposition: form-data; name=\"Password\"\r\n");
            req.append("Content-Type: text/plain; charset=utf-8\r\n");
            req.append("\r\n");
            req.append("none" + "\r\n");

            req.append("--" + boundary + "\r\n");
            req.append("Content-Disposition: form-data; name=\"Language\"\r\n");
            req.append("Content-Type: text/plain; charset=utf-8\r\n");
            req.append("\r\n");
            // app.locale is sent uppercased as the language field.
            req.append(app.locale.toUpperCase() + "\r\n");

            req.append("--" + boundary + "--");

            // Content-Length below is counted from these same bytes, so the header matches what is
            // written.
            byte[] contentBytes = req.toString().getBytes();

            connection = (HttpConnection) Connector.open("http://upload.photo-service.example/int/upload/login.php", Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            String pf = System.getProperty("microedition.platform");
            connection.setRequestProperty("User-Agent", "www.photo-tools.example. Picture upload application, running on " + pf);

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Headers are set before openOutputStream, because HttpConnection does not accept
            // request properties once the request is under way.
            connection.setRequestProperty("Content-Length", "" + contentBytes.length);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            os = connection.openOutputStream();
            os.write(contentBytes);
            os.flush();

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            // Opening the input stream completes the POST and makes the response headers
            // available.
            di = connection.openDataInputStream();

            String contentType = connection.getType();
            int length = (int) connection.getLength();

            StringBuffer text = null;

            if (length > 0) {
                byte[] data = new byte[length];
                di.readFully(data);
                text = new StringBuffer(new String(data));
            } else {
                text = new StringBuffer();
                int chr;

                while ((chr = di.read()) != -1) {
                    // Bodies of unknown length are drained to end of stream, but at most 1000
                    // chars are kept.
                    if(text.length()<1000){
                        text.append((char) chr);
                    }
                }
            }
            // Context 0 stores the service URLs and session id on app for all later calls.
            return handleResponse(splitLines(new String(text)), 0);
        } finally {
            if (di != null) {
                di.close();
            }
            if (os != null) {
                os.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    public int uploadPicture(String filename) throws Exception {
        int res = -1;
        if (app.nextState == -1) {
            throw new Exception("Send process aborted");
        }

        String fname;
        // With no filename and settings[1] off, the picture at app.lastPictureIndex is sent;
        // otherwise the given name is used. Either way the path is under the Pictures folder.
        if(filename == null && !PicUp.settings[1]){
            filename = app.pictures[app.lastPictureIndex];
            fname = new StringBuffer("file:///0:/Pictures/").append(filename).toString();
        }else{
            fname = new StringBuffer("file:///0:/Pictures/").append(filename).toString();
        }

        FileConnection fconn = (FileConnection)Connector.open(fname, Connector.READ_WRITE);
        // The file size is cast to int, so it must fit in an int for the chunk sums below.
        int fileLength =  (int)fconn.fileSize();

        int chunkSize = 10240000;

        String boundary = "AaB03x";
        StringBuffer sb = new StringBuffer();
        sb.append("--" + boundary + "\r\n");

        sb.append("Content-disposition: form-data; name=\"DirId\"\r\n");
        sb.append("Content-Type: text/plain; charset=utf-8\r\n");
        sb.append("\r\n");
        String dirId = app.cacheEntry[0].did;
        // Everything up to and including the first '=' of the first cached directory's did is
        // dropped, so "DirId=17" sends "17". A did without '=' is sent whole, because indexOf
        // returns -1.
        sb.append(dirId.substring(dirId.indexOf('=')+1) + "\r\n");

        sb.append("--" + boundary);
        sb.append("\r\n");
        sb.append("Content-disposition: form-data; name=\"Filename\"");
        sb.append("\r\n");
        sb.append("Content-Type: text/plain; charset=utf-8");
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append(filename);
        sb.append("\r\n");

        sb.append("--" + boundary);
        sb.append("\r\n");
        sb.append("Content-disposition: form-data; name=\"MimeType\"");
        sb.append("\r\n");
        sb.append("Content-Type: text/plain; charset=utf-8");
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("image/jpeg");
        sb.append("\r\n");
        sb.append("--" + boundary);
        sb.append("\r\n");

        // postHead ends with the opening boundary of the Data part, whose headers are built per
        // chunk in postMiddle.
        byte postHead[] = sb.toString().getBytes();

        // Number of chunks and the size of the last one
        int totalPackets = (fileLength+(chunkSize-1))/chunkSize;
        // For example, a 25,000,000-byte file gives (25,000,000 + 10,239,999) / 10,240,000 = 3
        // chunks, and a last chunk of 25,000,000 % 10,240,000 = 4,520,000 bytes.
        int lastPacketLength = fileLength%chunkSize;

        int sentBytes = 0;

        // Send chunks one by one
        for (int chunk = 0; sentBytes < fileLength; chunk++) {
            HttpConnection connection = null;
            InputStream input = null;
            InputStream fileInput = null;
            OutputStream os = null;

            try {
                app.busySeconds = 0;

                sb = new StringBuffer();

                sb.append("Content-disposition: form-data; name=\"Data\"; filename=\"" + filename + "\"");
                sb.append("\r\n");
                sb.append("Content-Type: image/jpeg");
                sb.append("\r\n");
                sb.append("Content-Transfer-Encoding: binary");

                sb.append("\r\n");
                sb.append("\r\n");
                byte postMiddle[] = sb.toString().getBytes();

                sb = new StringBuffer();
                sb.append("\r\n");
                sb.append("--" + boundary + "--");
                byte postEndToken[] = sb.toString().getBytes();

                if (app.nextState == -1) {
                    throw new Exception("Send process aborted");
                }

                connection = (HttpConnection) Connector.open(app.uploadUrl+"?"+app.sessionId, Connector.READ_WRITE);
                connection.setRequestMethod(HttpConnection.POST);
                String pf = System.getProperty("microedition.platform");
                connection.setRequestProperty("User-Agent", "www.photo-tools.example. Picture upload application, running on " + pf);

                // use multipart/form-data
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // set Content-Length header
                int partialLength = 0;
                // The final chunk declares lastPacketLength and every other chunk declares
                // chunkSize. Content-Length adds that to the head, part-header and trailer byte
                // counts.
                if(chunk+1==totalPackets){
                    partialLength = lastPacketLength;
                }else{
                    partialLength = chunkSize;
                }

                connection.setRequestProperty("Content-Length", "" + (postHead.length+postMiddle.length+postEndToken.length+partialLength));

                os = connection.openOutputStream();

                if (app.nextState == -1) {
                    throw new Exception("Send process aborted");
                }

                os.write(postHead);
                os.write(postMiddle);

                // File bytes are copied through the 512-byte buffer. Progress is reported after
                // each read as sentBytes plus the bytes loaded so far, out of fileLength.
                fileInput = fconn.openInputStream();
                int loaded = 0;
                int read = fileInput.read(buffer, 0, buffer.length);
                loaded += read;
                app.busySeconds = 0;
                // Copying stops when read returns 0 or -1 at end of file.
                while (read > 0) {
                    os.write(buffer, 0, read);
                    read = fileInput.read(buffer, 0, buffer.length);
                    if(read>0){
                        loaded += read;
                    }

                    app.setProgress(sentBytes + loaded, fileLength);

                    if (app.nextState == -1) {
                        throw new Exception("Send process aborted");
                    }
                }

                // The trailer closes the Data part and the whole multipart body.
                os.write(postEndToken);
                System.gc();

                if (app.nextState == -1) {
                    throw new Exception("Send process aborted");
                }

                // Opening the response stream finishes sending the request and waits for the
                // server's reply.
                input = connection.openInputStream();
                String contentType = connection.getType();
                int length = (int)connection.getLength();
                StringBuffer text = null;

                if (length > 0) {
                    byte[] data = new byte[length];
                    new DataInputStream(input).readFully(data);
                    text = new StringBuffer(new String(data));
                } else {
                    text = new StringBuffer();
                    int chr;
                    while ((chr = input.read()) != -1) {
                        // Unknown-length replies are read to the end, but at most 1000 chars are
                        // kept.
                        if(text.length()<1000){
                            text.append((char)chr);
                        }
                    }
                }
                res = handleResponse(splitLines(text.toString()), 1);
                // On status 0, sentBytes grows by the bytes copied, and the loop ends once it
                // reaches fileLength. Any other status returns at once, skipping the local delete
                // and selection change below.
                if (res == 0) {
                    sentBytes += loaded;
                    app.setProgress(sentBytes, fileLength);
                }
                else {
                    return res;
                }
            }
            finally {
                // Each pass closes the file connection and every stream it opened, whether it
                // succeeded or threw.
                if (fconn != null) {
                    fconn.close();
                }
                if (fileInput != null) {
                    fileInput.close();
                }
                if (input != null) {
                    input.close();
                }
                if (os != null) {
                    os.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }

        if (res == 0) {
            // After a successful upload, the local file is removed when app.pendingDelete is set.
            // Exceptions from the delete are caught, so the upload still returns 0.
            if(app.pendingDelete){
                String deleteUri = new StringBuffer("file:///0:/Pictures/").append(filename).toString();
                try{
                    FileConnection fConnection = (FileConnection) Connector.open(deleteUri);
                    if (fConnection.exists()) {
                        fConnection.delete();
                    }
                    fConnection.close();
                } catch (Exception e) {
                }
            }

            // With settings[1] on, selectedPosition advances. Otherwise the view steps back one
            // thumbnail, unless lastPictureIndex is already 0.
            if(PicUp.settings[1]){
                app.selectedPosition++;
            }else{
                if(app.lastPictureIndex>0){
                    app.movePrevThumbnail();
                }
            }
        }
        return res;
    }

    public int deleteItem() throws Exception {
        InputStream input = null;
        HttpConnection connection = null;
        app.busy = true;
        int res = 0;

        try {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            // app.remoteSelection indexes app.pictureDetails, so fetchDirectoryContents must have
            // filled that array first.
            if (app.pictureDetails[app.remoteSelection] == null) {
                throw new Exception("No content definition for requested item");
            }
            String id = app.pictureDetails[app.remoteSelection].id;

            // The query is the session id and the item id joined by '&'.
            String req = app.deleteItemUrl + "?" + app.sessionId + "&" + id;
            connection = (HttpConnection) Connector.open(req, Connector.READ);
            connection.setRequestMethod(HttpConnection.GET);
            String pf = System.getProperty("microedition.platform");
            connection.setRequestProperty("User-Agent", "www.photo-tools.example. Picture upload application, running on " + pf);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            input = connection.openInputStream();
            // The whole reply is buffered regardless of Content-Length before it is split into
            // rows.
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            int chr;
            while ((chr = input.read()) != -1) {
                bb.write(chr);
            }
            byte data[] = bb.toByteArray();
            // Context 5 may refresh the session id and rejects unknown keys.
            res = handleResponse(splitLines(new String(data, 0, data.length)), 5);
        } finally {
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        // This line is reached only when no exception escapes, so a failed request leaves app.busy
        // set.
        app.busy = false;
        return res;
    }

    public int fetchItemPreview() throws Exception {
        InputStream input = null;
        HttpConnection connection = null;
        app.busy = true;
        int res = 0;

        try {
            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            String id = app.pictureDetails[app.remoteSelection].id;

            // Resolution=130x130 is appended as a third query component after the session and item
            // id.
            String req = app.getItemUrl + "?" + app.sessionId +
                    "&" + id +
                    "&" + "Resolution=" + 130 + "x" + 130;
            connection = (HttpConnection) Connector.open(req, Connector.READ);
            connection.setRequestMethod(HttpConnection.GET);
            String pf = System.getProperty("microedition.platform");
            connection.setRequestProperty("User-Agent", "www.photo-tools.example. Picture upload application, running on " + pf);

            if (app.nextState == -1) {
                throw new Exception("Send process aborted");
            }

            input = connection.openInputStream();
            String contentType = connection.getType();
            // Any content type other than image/jpg is read as a text status body under context 4.
            // Only image/jpg bodies are kept as picture bytes.
            if (contentType.compareTo("image/jpg") != 0) {
                ByteArrayOutputStream bb = new ByteArrayOutputStream();
                int chr;
                while ((chr = input.read()) != -1) {
                    bb.write(chr);
                }
                byte data[] = bb.toByteArray();
                res = handleResponse(splitLines(new String(data)), 4);
            } else {
                ByteArrayOutputStream bb = new ByteArrayOutputStream();
                // The body is read in 512-byte blocks and gathered into the public data field,
                // while res stays 0.
                data = new byte[513];
                int count = input.read(data, 0, 512);
                do {
                    bb.write(data, 0, count);
                    count = input.read(data, 0, 512);
                } while (count > 0);

                data = bb.toByteArray();
                dataLength = data.length;
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        }

        app.busy = false;
        return res;
    }

    public int loadThumbnails() throws Exception {
        InputStream input = null;
        HttpConnection connection = null;

        if (app.nextState == -1) {
            throw new Exception("Send process aborted");
        }

        int j=0;
        // j is the slot on the current page, and page remoteOuterIndex covers pictures
        // remoteOuterIndex*12 onward. For example, with 30 pictures, page 2 fills slots 0-5.
        for(j=0; j<12 && j< app.pictureDetails.length-app.remoteOuterIndex*12; j++){
            try{
                if(app.thumbnailSlots.length >= j || app.thumbnailSlots[j] != app.remoteOuterIndex*12+j){
                    String id = null;

                    if (app.pictureDetails[app.remoteOuterIndex*12+j] != null) {
                        id = app.pictureDetails[app.remoteOuterIndex*12+j].id;
                    }
                    if (id == null) {
                        throw new Exception("Cannot get Id for requested item");
                    }

                    // Thumbnails are requested at Resolution=35x26 through the same item URL used
                    // for previews.
                    String req = app.getItemUrl + "?" + app.sessionId + "&" + id
                                                        + "&Resolution=" + 35 + "x" + 26;
                    connection = (HttpConnection) Connector.open(req, Connector.READ);
                    connection.setRequestMethod(HttpConnection.GET);
                    String pf = System.getProperty("microedition.platform");
                    connection.setRequestProperty("User-Agent", "www.photo-tools.example. Picture upload application, running on " + pf);

                    if (app.nextState == -1) {
                        throw new Exception("Send process aborted");
                    }

                    input = connection.openInputStream();

                    String contentType = connection.getType();
                    if (contentType.compareTo("image/jpg") != 0) {
                        // A non-image body of more than 300 available bytes is rejected. A shorter
                        // one is parsed as a status row set, and the slot shows an error image.
                        if (input.available() > 300) {
                            throw new Exception("Not a response string");
                        }
                        byte data[] = new byte[input.available()];
                        input.read(data);
                        handleResponse(splitLines(new String(data)), 4);
                        app.thumbnail[j] = Image.createImage("/error.png");

                    }else{
                        app.thumbnail[j] = Image.createImage(input);
                        // thumbnailSlots records which picture index now fills slot j.
                        app.thumbnailSlots[j] = app.remoteOuterIndex*12+j;
                    }
                    // Since j stays below 12, progress runs from 80 to 91 out of 100.
                    if(j>=20){
                        app.setProgress(100, 100);
                    }else{
                        app.setProgress(80+j, 100);
                    }
                }
            }catch(Exception e){
                // Any failure for one slot, including an abort, puts the error image in that slot
                // and continues with the next slot.
                app.thumbnail[j] = Image.createImage("/images/error.png");
            }finally{
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }

        // Slots past the last picture on the page are emptied and marked -1.
        for(; j<app.thumbnail.length; j++){
            app.thumbnail[j] = null;
            app.thumbnailSlots[j] = -1;
        }

        // Failures are handled slot by slot above, so the method returns 0 whenever it finishes
        // the loop.
        return 0;
    }
}
