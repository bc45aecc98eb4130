/*
 * Serves live and archived media for devices to an authenticated caller. Each public call first
 * checks that the caller holds the needed permission on the device's service entity in the object
 * model. It then builds an RTSP "xmedia" URL, using a local endpoint or one looked up in the
 * database, and gets an authorization ticket for that URL from a ticket service over a plain
 * socket. The result is either returned as a URL or used to fetch snapshot bytes or recording
 * coverage with a custom RTSP-style request. The setters must wire om, dbHelper and stat before
 * any public call, and setStatService fills avatarIP, which decides between local and remote
 * endpoints and ticket hosts.
 */
package com.alvotro.argo.media.internal;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelPermission;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.datamodel.provider.IModelDataUpdate;
import com.alvotro.argo.datamodel.provider.IObjectManagerDataProvider;
import com.alvotro.argo.media.api.IMediaProvider;
import com.alvotro.argo.media.api.MediaNotAvailableException;
import com.alvotro.argo.om.ArgoDeviceServices;
import com.alvotro.argo.om.StratusDatabaseHelper;
import com.alvotro.argo.stat.ArgoStatConstants;
import com.alvotro.argo.stat.IArgoStat;
import com.alvotro.argo.subject.ArgoSubject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MediaProvider implements IMediaProvider {
    
    /**
     * Instance logger, named after the runtime class.
     */
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Source of the model entities that checkPermissions scans for a device service and its
     * permissions.
     */
    private IObjectManagerDataProvider om;
    /**
     * Built in setDataSource; maps device ids to remote RTSP endpoints.
     */
    private StratusDatabaseHelper dbHelper;
    /**
     * Gives the product name that selects the local-media logic.
     */
    private IArgoStat stat;
    
    /**
     * Local media address read from the product config; "" means no local endpoint, so URLs and
     * tickets go to the remote side.
     */
    private String avatarIP;
    /**
     * Product name cache, rewritten by setStatService and again by each constructURL call.
     */
    private String productName;
    
    /**
     * Archive rights are needed when startDate is given, live rights otherwise. The ticket is
     * requested for the URL without its authorizationid parameter, so the server receives exactly
     * the URL the ticket was issued for, plus the ticket.
     */
    @Override
    @RequiresAuthentication
    public String getMediaURL(String videoObjId, String audioObjId, long videoStreamNum, Date startDate, Date endDate) throws MediaNotAvailableException {
      
        // check access; an audio device has no media service, its describe service holds its rights
        checkPermissions(videoObjId, ArgoDeviceServices.SRV_MEDIA, startDate != null? ModelPermission.PERM_DEV_ARCHIVE : ModelPermission.PERM_DEV_MEDIA_LIVE);
        // The audio device must pass the same live or archive check as the video, but on its
        // describe service.
        if (audioObjId != null) {
            checkPermissions(audioObjId, ArgoDeviceServices.SRV_DESCRIBE, startDate != null? ModelPermission.PERM_DEV_ARCHIVE : ModelPermission.PERM_DEV_MEDIA_LIVE);
        }
     
        // construct media url
        String url = constructURL(videoObjId, audioObjId, videoStreamNum, startDate, endDate);
        // Must come after constructURL and before the ticket is appended, since the ticket is
        // bound to this exact URL text.
        String ticket = getTicket(url);
        return url + "&authorizationid=" + ticket;
    }
    
    @Override
    @RequiresAuthentication
    public byte[] getJPEGSnapshot(String objId, Date date, long streamNum) throws MediaNotAvailableException  {
        
        // check access
        checkPermissions(objId, ArgoDeviceServices.SRV_MEDIA, date != null? ModelPermission.PERM_DEV_ARCHIVE : ModelPermission.PERM_DEV_MEDIA_LIVE);
        
        // Using date as both start and end asks for one archive instant; a null date gives a live
        // URL with no start or end.
        String url = constructURL(objId, null, streamNum, date, date);
        // The extra parameter must go in before getTicket so the ticket covers it.
        if (streamNum == STREAM_NUM_SNAPSHOT) {
            url += "&downscale=1";
        }
        String ticket = getTicket(url);
        url += "&authorizationid=" + ticket;
        
        LOG.info("URL: " + url);
        
        DataInputStream is = null;
        OutputStream os = null;
        
        try {

            String host = getHostFromURL(url);
            int port = getPortFromURL(url, 8554);
            
            Socket socket = new Socket(host, port);

            is = new DataInputStream(socket.getInputStream());
            os = socket.getOutputStream();

            // Send request
            String req = " RTSP/1.0\r\nCSeq: 1\r\n\r\n";
            // Request line is "XSNAPSHOT <full url> RTSP/1.0" followed by one CSeq header and a
            // blank line.
            req = "XSNAPSHOT " + url + req;
            os.write(req.getBytes());
            
            // Read status line
            String resp = is.readLine();
            
            // read other headers
            int contentLength = 0;
            // Case-sensitive match; a missing header leaves contentLength at 0, so a 200 reply
            // then yields an empty byte array.
            Pattern contentLengthRegex  = Pattern.compile("^Content-Length: (.+)");

            while (true) {
                String line = is.readLine();
                // A blank line ends the headers; a closed stream also stops the loop.
                if (line == null || line.length() == 0) {
                    break;
                }
                Matcher m;
                if ((m = contentLengthRegex.matcher(line)).find()) {
                    contentLength = Integer.parseInt(m.group(1));
                }
            }
            
            // If the server closed before any status line, resp is null and the resulting
            // exception is turned into MediaNotAvailableException by the catch below.
            if (resp.contains("RTSP/1.0 200")) {
        
                // A non-numeric value already failed in parseInt; this rejects negative values.
                if (contentLength < 0) {
                    throw new MediaNotAvailableException("Invalid Content-Length: " + contentLength);
                }
                // Starts small and grows, so a large declared length does not allocate all at
                // once.
                ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(contentLength, 8192));
                byte[] buf = new byte[8192];
                int ret;
                int got = 0;
                while (got < contentLength) {
                    // Each read is capped at the bytes still owed, so nothing past the body is
                    // consumed; e.g. 10000 bytes take one 8192 read and one 1808 read.
                    ret = is.read(buf, 0, Math.min(buf.length, contentLength - got));
                    if (ret > 0) {
                        body.write(buf, 0, ret);
                        got += ret;
                    }
                    else {
                        // read returns -1 when the stream ends before contentLength bytes arrive.
                        LOG.error("ERROR ret <= 0");
                        throw new MediaNotAvailableException("Read data from server failed");
                    }
                }
                return body.toByteArray();

            } else {
                socket.close();
                // Non-200 replies carry the server's status line in the message, which the catch
                // passes on.
                throw new Exception("Request failed. Server returns: " + resp);
            }
        
        } 
        catch (Exception ex) {
            LOG.error("Error: "+ex.toString());
            ex.printStackTrace(System.err);
            // Every failure, including socket, parse and status errors, reaches the caller as
            // MediaNotAvailableException with the original message.
            throw new MediaNotAvailableException(ex.getMessage());
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    
    /**
     * Every id must hold archive rights on its media service before any network call. The ids are
     * then grouped by RTSP endpoint so each server gets one request covering all its objects.
     * startDate and endDate must be non-null.
     */
    @RequiresAuthentication
    @Override
    public Map<String, Coverage> getCoverage(String[] objIds, Date startDate, Date endDate) throws MediaNotAvailableException {

        // check access rights
        for (int i = 0; i < objIds.length; i++) {
            checkPermissions(objIds[i], ArgoDeviceServices.SRV_MEDIA, ModelPermission.PERM_DEV_ARCHIVE);
        }
        
        // construct one RTSP URL per endpoint
        List<String> rtspURLs = new ArrayList<String>();
        
        // Endpoint address -> ids served there.
        Map<String, List<String>> endpoints = dbHelper.getRTSPEndpoints(objIds);
        for (Map.Entry<String, List<String>> entry : endpoints.entrySet()) {
            String endpoint = entry.getKey();
            List<String> objs = entry.getValue();
            String rtspURL = "rtsp://" + endpoint + "/xmedia?";
            // The list prints as "[a, b]"; stripping whitespace gives "[a,b]" for the objs
            // parameter.
            rtspURL += "objs=" + objs.toString().replaceAll("\\s+","");
            // Start and end are sent as whole Unix seconds, e.g. 1500 ms becomes 1.
            rtspURL += "&start=" + (startDate.getTime()/1000);
            rtspURL += "&end=" + (endDate.getTime()/1000);
            rtspURLs.add(rtspURL);
        }
      
        // Get coverage
        Map<String, Coverage> result = new HashMap<String, Coverage>();
        // All endpoints write into one shared map; a failure at any endpoint aborts the whole
        // call.
        for (String url : rtspURLs) {
            getCoverageForURL(url, result);
        }
        return result;
    }

    /**
     * Sends one XCOVERAGE2 request and adds a Coverage per returned object id to result. Headers
     * and body are read as in getJPEGSnapshot.
     */
    private void getCoverageForURL(String url, Map<String, Coverage> result) throws MediaNotAvailableException {

        DataInputStream is = null;
        OutputStream os = null;
        
        try {
            
            String host = getHostFromURL(url);
            int port = getPortFromURL(url, 8554);
            
            Socket socket = new Socket(host, port);

            is = new DataInputStream(socket.getInputStream());
            os = socket.getOutputStream();

            System.out.println("Connected to " + host + ":" + port);

            // Send request
            String req = " RTSP/1.0\r\nCSeq: 1\r\n\r\n";
            // The URL already holds objs, start and end, built by getCoverage.
            req = "XCOVERAGE2 " + url + req;
            os.write(req.getBytes());
            
            // Read status line
            String resp = is.readLine();
            
            // read other headers
            int contentLength = 0;
            Pattern contentLengthRegex  = Pattern.compile("^Content-Length: (.+)");

            while (true) {
                String line = is.readLine();
                if (line == null || line.length() == 0) {
                    break;
                }
                Matcher m;
                if ((m = contentLengthRegex.matcher(line)).find()) {
                    contentLength = Integer.parseInt(m.group(1));
                }
            }
            
            System.out.println("Response:");
            System.out.println(resp);

            if (resp.contains("RTSP/1.0 200")) {
        
                if (contentLength < 0) {
                    throw new MediaNotAvailableException("Invalid Content-Length: " + contentLength);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(contentLength, 8192));
                byte[] buf = new byte[8192];
                int ret;
                int got = 0;
                while (got < contentLength) {
                    ret = is.read(buf, 0, Math.min(buf.length, contentLength - got));
                    if (ret > 0) {
                        body.write(buf, 0, ret);
                        got += ret;
                    }
                    else {
                        System.out.println("ERROR ret <= 0");
                        throw new MediaNotAvailableException("Read data from server failed");
                    }
                }
                byte[] data = body.toByteArray();

                // body is JSON: object id -> chunk type -> list of {from, to}
                JSONTokener tokener = new JSONTokener(new String(data));
                // An empty body, e.g. with no Content-Length header, fails here and is reported as
                // MediaNotAvailableException.
                JSONObject root = new JSONObject(tokener);
                
                Iterator<?> objs = root.keys();
                while (objs.hasNext()) {
                    String obj = (String) objs.next();
                    JSONObject val = root.getJSONObject(obj);

                    Coverage cov = new Coverage();
                    // A new Coverage replaces any earlier entry for the same id.
                    result.put(obj, cov);

                    Iterator<?> types = val.keys();
                    while (types.hasNext()) {
                        String type = (String) types.next();
                        JSONArray values = val.getJSONArray(type);
                        
                        for (int i=0; i<values.length(); i++) {
                            JSONObject covobj = values.getJSONObject(i);

                            // Chunk is an inner class, so each instance is created through its
                            // owning Coverage.
                            Coverage.Chunk chunk = cov.new Chunk();
                            // Server times are in seconds and are scaled to milliseconds for Date.
                            chunk.from = new Date(covobj.getLong("from")*1000);
                            chunk.to = new Date(covobj.getLong("to")*1000);
                            
                            // Each type letter picks one list; type keys other than R, A, M, E and
                            // K are skipped.
                            if (type.equals("R")) {
                                cov.records.add(chunk);
                            }
                            else if (type.equals("A")) {
                                cov.analytics.add(chunk);
                            }
                            else if (type.equals("M")) {
                                cov.motions.add(chunk);
                            }
                            else if (type.equals("E")) {
                                cov.events.add(chunk);
                            }
                            else if (type.equals("K")) {
                                cov.klvs.add(chunk);
                            }
                            
                        }
                    }
                }
                
            } else {
                socket.close();
                throw new Exception("Request failed. Server returns: " + resp);
            }
        
        } 
        catch (Exception ex) {
            LOG.error("Error: " + ex.toString());
            ex.printStackTrace(System.err);
            throw new MediaNotAvailableException(ex.getMessage());
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes only if the first model entity whose id is "<objId>.<serviceName>" and which is a
     * ModelService grants all bits in permissions. A matching service without them, or no such
     * service, throws MediaNotAvailableException with no message.
     */
    private void checkPermissions(String objId, String serviceName, long permissions) throws MediaNotAvailableException {
        
        IModelDataUpdate modelData = om.getEntities();
        for (ModelAbstractEntity e : modelData.getData()) {
            // Both the id and the type must match; an entity with the right id but another type is
            // passed over.
            if (e.getId().equals(objId + "." + serviceName) && e instanceof ModelService) {
                ModelService service = (ModelService) e;
                if (service.getPermission().isPermittedAll(permissions)) {
                    return;
                }
                // Stops at the first matching service even when it lacks the rights.
                break;
            }
        }
        
        throw new MediaNotAvailableException();
    }
    
    /**
     * Picks the RTSP endpoint, then appends the query parameters. For the AVATAR product with a
     * local config file for the device, the local avatarIP:8554 endpoint is used for live
     * requests, for archive starting less than 3600 s ago, or when local archive files exist. For
     * example, a start 1800 s ago counts as recent and goes local. Otherwise the database gives a
     * remote endpoint.
     */
    private String constructURL(String videoObjId, String audioObjId, long streamNum, Date startDate, Date endDate) throws MediaNotAvailableException {
        
        String rtspEndpoint = null;
        productName = stat.get(IArgoStat.Key.PRODUCT_NAME);
        if (productName.equals(ArgoStatConstants.AVATAR)) {
            // Local handling only applies to devices that have a file in the local config
            // directory.
            if (new File("/var/avatar/conf/" + videoObjId).exists()) {
                // object configured locally
                if (startDate == null) {
                    // live video requested
                    rtspEndpoint = avatarIP + ":8554";
                }
                else if ((System.currentTimeMillis()/1000 - startDate.getTime()/1000) < 3600) {
                    // archive less than an hour old
                    rtspEndpoint = avatarIP + ":8554";
                }
                else if (checkArhivePresence(videoObjId, audioObjId, streamNum, startDate, endDate)) {
                    // archive present in local storage
                    rtspEndpoint = avatarIP + ":8554";
                }
            }
        }

        // check remote objs
        if (rtspEndpoint == null) {
            // Also reached when the product is not AVATAR or local storage lacks the requested
            // hour.
            rtspEndpoint = dbHelper.getRemoteRTSPEndpoint(videoObjId);
        }
        
        // cannot find local or remote rtsp endpoints
        if (rtspEndpoint == null) {
            // Without an endpoint no URL or ticket can be made.
            throw new MediaNotAvailableException("Could not construct RTSP URL");
        }
        
        String rtspURL = "rtsp://" + rtspEndpoint + "/xmedia?dev=" + videoObjId;
        rtspURL += "&streamnum=" + streamNum;
        if (audioObjId != null) {
            // The audio id is sent with an "a" prefix.
            rtspURL += "&audio=a" + audioObjId;
        }
        // Time bounds are added only when both dates exist, so a start without an end yields a
        // live-style URL.
        if (startDate != null && endDate != null) {
            rtspURL += "&start=" + (startDate.getTime()/1000);
            rtspURL += "&end=" + (endDate.getTime()/1000);
        }
        
        return rtspURL;
    }
    
    /**
     * Checks whether the storage file for the start hour exists, at
     * "/vasm/store/av-1.1.0/<id>/yyMMdd/HH-0<streamNum>" in the default time zone. For example,
     * stream 2 ends in "-02" and stream 12 in "-012". Only the start hour is checked, not the rest
     * of the range.
     */
    private boolean checkArhivePresence(String videoObjId, String audioObjId, long streamNum, Date startDate, Date endDate) {
        
        String storagePath = "/vasm/store/av-1.1.0/" + videoObjId;
        SimpleDateFormat sdf = new SimpleDateFormat("/yyMMdd/");
        storagePath += sdf.format(startDate);
        sdf = new SimpleDateFormat("HH");
        storagePath += sdf.format(startDate);
        storagePath += "-0" + streamNum;
        
        return new File(storagePath).exists();
    }


    /**
     * Sends a TICKETREQ XML message ended by byte 26, reads the reply up to the same byte, and
     * returns the TICKET attribute of the TICKETRSP root. XPath gives "" when that attribute is
     * absent.
     */
    private String getTicket(String url) throws MediaNotAvailableException {
        
        // Turns each & into a character reference so the query string fits in an XML attribute
        // value.
        String escapedURL = url.replace("&", "&#38;");
        
        ArgoSubject currentUser = (ArgoSubject) SecurityUtils.getSubject();
        
        // The caller's IP address, as text, goes in PRINCIPAL so the ticket is tied to it.
        String request = "<TICKETREQ><RESOURCE XLINK=\"" + escapedURL + "\"/>" + "<PRINCIPAL IP=\"" + currentUser.getAddress().getAddress().getHostAddress() + "\"/></TICKETREQ>" + Character.toString((char)26);
        
        DataInputStream is = null;
        OutputStream os = null;
        
        String response = "";
        
        try {
            
            String host = null;
            
            // URLs that point at the local avatarIP get tickets from a service on this host; all
            // others go to the central host on the same port.
            if (avatarIP.isEmpty() == false && url.contains(avatarIP)) {
                // local ticket
                host = "localhost";
            }
            else {
                // The system property can override the built-in default central host.
                host = System.getProperty("argo.central.host", "10.8.0.1");
            }
            
            int port = 10001;
            
            Socket socket = new Socket(host, port);

            is = new DataInputStream(socket.getInputStream());
            os = socket.getOutputStream();
            
            LOG.info("Connected to " + host + ":" + port);

            // Send request
            os.write(request.getBytes());
            
            // Read response up to the terminating 0x1A
            byte b;
            // readByte throws EOFException if the stream ends before the terminator, which the
            // catch turns into MediaNotAvailableException.
            while ( (b = is.readByte()) != (char)26 ) {
                response += (char)b;
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These settings stop the parser from loading external entities or DTDs and from
            // expanding entity references, so only the response text is parsed.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(response)));

            XPath xpath = XPathFactory.newInstance().newXPath();
            return (String) xpath.evaluate("/TICKETRSP/@TICKET", doc, XPathConstants.STRING);
            
        } 
        catch (Exception ex) {
            LOG.error("Error: "+ex.toString());
            ex.printStackTrace(System.err);
            throw new MediaNotAvailableException(ex.getMessage());
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private int getPortFromURL(String url, int defaultPort) {

        String hostStr = null;
        
        int sepIdx = url.indexOf("//");
        if (sepIdx < 0) {
            return defaultPort;
        }
        hostStr = url.substring(sepIdx + 2);
        
        sepIdx = hostStr.indexOf("/");
        if (sepIdx < 0) {
            return defaultPort;
        }
        hostStr = hostStr.substring(0, sepIdx);
        
        sepIdx = hostStr.indexOf(':');
        if (sepIdx < 0) {
            return defaultPort;
        }
        // Trimmed so stray spaces do not fail parseInt.
        String portStr = hostStr.substring(sepIdx + 1).trim();
        try {
            return Integer.parseInt(portStr);
        }
        catch(NumberFormatException e) {
            return defaultPort;
        }
    }
    
    private String getHostFromURL(String url) {
        String hostStr = null;
        
        int sepIdx = url.indexOf("//");
        if (sepIdx < 0) {
            return "";
        }
        hostStr = url.substring(sepIdx + 2);
        
        sepIdx = hostStr.indexOf("/");
        if (sepIdx < 0) {
            return "";
        }
        hostStr = hostStr.substring(0, sepIdx);
        sepIdx = hostStr.indexOf(':');
        if (sepIdx < 0) {
            return hostStr;
        }
        return hostStr.substring(0, sepIdx);
    }
    
    /**
     * Reads KEY=VALUE lines and skips '#' comment lines. Lines that do not split into exactly two
     * parts are dropped, such as "A=b=c", blank lines and "KEY=" (split drops the trailing empty
     * part). Keys and values are kept untrimmed, and a later duplicate key overwrites an earlier
     * one.
     */
    private Map<String, String> parseAvatarConfig(String filepath) throws FileNotFoundException {
        Map<String, String> result = new HashMap<String, String>();
        
        File input = new File(filepath);
        
        Scanner scanner = new Scanner(new FileReader(input));
        try {
          while ( scanner.hasNextLine() ){
              String line = scanner.nextLine();
              if (line.startsWith("#")) {
                  continue;
              }
              String mapping[] = line.split("=");
              if (mapping.length != 2) {
                  continue;
              }
              result.put(mapping[0], mapping[1]);
          }
        }
        finally{
          scanner.close();
        }

        return result;
    }
    
    
    /**
     * Lifecycle hooks do no work; all setup happens in the setters.
     */
    public void activate() throws Exception {
    }

    public void deactivate() throws Exception {
    }
    
    /**
     * Each call replaces the helper with a new one over the given data source.
     */
    public void setDataSource(DataSource ds) {
        this.dbHelper = new StratusDatabaseHelper(ds);
    }
    
    public void setObjectManagerDataProvider(IObjectManagerDataProvider om) {
        this.om = om;
    }
    
    /**
     * Sets the product name and avatarIP, so it must run before URLs or tickets are built. AVATAR
     * reads the local config for its IP, STRATUS gets no local address, and other names leave
     * avatarIP unchanged.
     */
    public void setStatService(IArgoStat stat) {
        this.stat = stat;
        productName = stat.get(IArgoStat.Key.PRODUCT_NAME);
        if (productName.equals(ArgoStatConstants.AVATAR)) {
            Map<String, String> cfg = null;
            try {
                cfg = parseAvatarConfig("/var/avatar/conf/av/conf");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LOG.error(e.toString());
                // without its config the product serves no local media
                avatarIP = "";
                // avatarIP is "" here, so every request resolves through the database and the
                // central ticket host.
                return;
            }
            // Null if the config has no IP key.
            avatarIP = cfg.get("IP");
            String url = cfg.get("ENDPOINT");
            getHostFromURL(url);
        }
        else if (productName.equals(ArgoStatConstants.STRATUS)) {
            // Stratus has no local media, so all lookups are remote.
            avatarIP = "";
        }
    }
}
