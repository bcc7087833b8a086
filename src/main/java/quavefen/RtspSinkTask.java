/*
 * Runs the sink side of a Wi-Fi Display RTSP session on an AsyncTask background thread. It
 * connects to the source, then loops reading the source's requests and answering OPTIONS,
 * GET_PARAMETER and SET_PARAMETER. It issues its own OPTIONS, SETUP, PLAY, PAUSE and TEARDOWN
 * requests at the matching steps. Requests in both directions share one socket and are handled
 * synchronously: after sending its own request the task blocks reading the reply before it reads
 * the next source request. Every change of rtspState goes through setState, which publishes it.
 * onProgressUpdate then forwards it on the UI thread to WifiDisplaySink.listener.
 */
package quavefen;

import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import logging.Logger;
import rtsp.RtspMessage;
import rtsp.RtspParameters;
import rtsp.RtspRequest;
import rtsp.RtspResponse;

class RtspSinkTask extends AsyncTask<Void, Object, String> {
    /**
     * Opened in runSessionLoop and closed and nulled when the loop ends.
     */
    private Socket socket;
    private String localAddress;
    private String remoteHost;
    private int remotePort;
    /**
     * Starts as DOWN; the loop runs only after setState(M0) follows a successful connect.
     */
    private WifiDisplaySink.RtspState rtspState = WifiDisplaySink.RtspState.RTSPSTATE_DOWN;
    /**
     * Local UDP port advertised to the source; RTCP is always the next port, set in the
     * constructor.
     */
    private int clientRtpPort;
    private int clientRtcpPort;

    /**
     * Filled from the Transport header of the SETUP reply.
     */
    private int serverRtpPort;
    private int serverRtcpPort;

    /**
     * Taken from the SETUP reply; added to PLAY, PAUSE and TEARDOWN only when non-empty.
     */
    private String sessionId;
    /**
     * Set by SET_PARAMETER wfd_presentation_url and used as the URI of SETUP, PLAY, PAUSE and
     * TEARDOWN.
     */
    private String presentationUrl;

    /**
     * CSeq for the sink's own requests, post-incremented per request so the first is 0. Replies to
     * the source reuse the source's CSeq instead.
     */
    private int cseqCounter = 0;

    public RtspSinkTask(String localAddress, int clientRtpPort, String remoteHost, int remotePort) {

        this.localAddress = localAddress;
        this.clientRtpPort = clientRtpPort;
        // Example: client RTP port 15550 gives RTCP port 15551.
        this.clientRtcpPort = this.clientRtpPort + 1;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    /**
     * Requests get User-Agent and responses get Server plus Date. A negative cseq, used when the
     * source's request had no CSeq header, omits CSeq entirely.
     */
    private void addHeaders(RtspMessage msg, int cseq){
        if (msg instanceof RtspRequest) {
            msg.insertHeader(0, "User-Agent", "stagefright/1.1 (Linux;Android " + Build.VERSION.RELEASE + ")");
        } else {
            Date date=new Date();
            msg.insertHeader(0, "Server", "stagefright/1.1 (Linux;Android " + Build.VERSION.RELEASE + ")");
            msg.insertHeader(0, "Date", date.toString());
        }
        if(cseq>=0)msg.insertHeader(0, "CSeq", Integer.toString(cseq));
    }

    /**
     * Builds the wfd_video_formats value. The first token depends on width and refresh rate: width
     * 1920 at 60 gives "40", and any width other than 1920 or 1024 at 30 gives "28". Fixed fields
     * follow, each space-separated.
     */
    private String buildCapabilities(){
        String formats="";
        // resolution code chosen by the configured width and refresh rate
        if(WifiDisplaySink.width==1920){
            formats=(WifiDisplaySink.refreshRate==60)?"40":"38";
        }else if(WifiDisplaySink.width==1024){
            formats=(WifiDisplaySink.refreshRate==60)?"19":"11";
        }else{
            formats=(WifiDisplaySink.refreshRate==60)?"30":"28";
        }
        formats += " 01 01";
        formats += " 08";
        formats += " 0001deff";
        formats += " 07ffffff";
        formats += " 00000fff";
        formats += " 00";
        formats += " 0000";
        formats += " 0000";
        formats += " 11";
        formats += " 0780";
        formats += " 0438";
        return formats;
    }

    /**
     * Answers only the parameter names it recognises (case-insensitive). Unrecognised names are
     * left out and entries with a null name are skipped.
     */
    private void handleGetParameter(RtspRequest request, int cseq) throws IOException {
        RtspParameters requestParams = new RtspParameters();
        RtspParameters responseParams = new RtspParameters();
        requestParams.parse(request.getContent());
        for (int i = 0; i < requestParams.size(); i++) {
            String paramName = requestParams.get(i).getName();
            if(paramName==null)continue;
            if (paramName.equalsIgnoreCase("wfd_video_formats")) {
                responseParams.add("wfd_video_formats", buildCapabilities());
            } else if (paramName.equalsIgnoreCase("wfd_client_rtp_ports")) {
                // Example: port 15550 yields "RTP/AVP/UDP;unicast 15550 0 mode=play".
                responseParams.add("wfd_client_rtp_ports", String.format("RTP/AVP/UDP;unicast %d 0 mode=play", clientRtpPort));
            } else if (paramName.equalsIgnoreCase("wfd_audio_codecs")) {
                responseParams.add("wfd_audio_codecs", "LPCM 00000002 00, AAC 00000001 00");
            } else if (paramName.equalsIgnoreCase("wfd_3d_formats")) {
                responseParams.add("wfd_3d_formats", "none");
            } else if (paramName.equalsIgnoreCase("wfd_content_protection")) {
                responseParams.add("wfd_content_protection", "none");
            } else if (paramName.equalsIgnoreCase("wfd_display_edid")) {
                // fixed EDID block reported to the source
                String edid = "0002 00FFFFFFFFFFFF004C2D920B0100000002180103807944780AEE91A3544C99260F5054BDEF80714F81C0810081809500A9C0B300010108E80030F2705A80B0588A00501D7400001E023A801871382D40582C4500501D7400001E000000FD00184B0F873C000A202020202020000000FC004169725365727665720A20202001E7020342F15761101F041305142021225D5E5F606566626364071603122309070783010000E2000F76030C001000B83C21D0880102030401403F9F50608090E30F01E0011D80D0721C1620102C2580501D7400009E662156AA51001E30468F3300501D7400001E0000000000000000000000000000000000000000000000000082";
                responseParams.add("wfd_display_edid", edid);
            } else if (paramName.equalsIgnoreCase("wfd_coupled_sink")) {
                responseParams.add("wfd_coupled_sink", "none");
            } else if (paramName.equalsIgnoreCase("wfd_I2C")) {
                responseParams.add("wfd_I2C", "none");
            } else if (paramName.equalsIgnoreCase("wfd_uibc_capability")) {
                responseParams.add("wfd_uibc_capability", "none");
            } else if (paramName.equalsIgnoreCase("wfd_idr_request_capability")) {
                responseParams.add("wfd_idr_request_capability", "1");
            }
        }
        // These two entries are appended to every reply, whether or not the source asked for them.
        responseParams.add("wfd_standby_resume_capability", "none");
        responseParams.add("wfd_connector_type", "05");
        RtspResponse response=new RtspResponse();
        response.setContentType("text/parameters");
        response.setContent(responseParams.toString(), true);
        sendResponse(response, cseq);
        // Only the first capability exchange advances M2 to M3; later GET_PARAMETERs, such as
        // keep-alives, leave the state unchanged.
        if (rtspState == WifiDisplaySink.RtspState.RTSPSTATE_M2) {
            setState(WifiDisplaySink.RtspState.RTSPSTATE_M3);
        }
    }

    /**
     * The reply to the source must go out first. Only then does the sink send its own OPTIONS and
     * block for the answer, moving M1 then M2 around that exchange.
     */
    private void handleOptions(RtspRequest request, int cseq) throws IOException {
        RtspResponse response=new RtspResponse();
        response.addHeader("Public", "org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER");
        sendResponse(response, cseq);
        setState(WifiDisplaySink.RtspState.RTSPSTATE_M1);
        sendOptions();
        setState(WifiDisplaySink.RtspState.RTSPSTATE_M2);
    }

    /**
     * Parses the body for a presentation URL and an optional trigger, answering 200 before issuing
     * any request the trigger calls for.
     */
    private void handleSetParameter(RtspRequest request, int cseq) throws IOException {
        RtspParameters params=new RtspParameters();
        params.parse(request.getContent());
        if(params.has("wfd_presentation_url")){
            String presentationUrl=params.getValue("wfd_presentation_url");
            String[] urls = presentationUrl.split(" ");
            if (urls.length == 2 && (urls[0].length() > 0)) {
                this.presentationUrl = urls[0];
            }else{
                this.presentationUrl = "rtsp://localhost/wfd1.0/streamid=0";
            }
        }
        if(params.has("wfd_trigger_method")){
            String triggerMethod=params.getValue("wfd_trigger_method");

            sendStatus(200, cseq);
            // The two separate checks let a single trigger move M3 through M4 to M5 in one call.
            if (rtspState == WifiDisplaySink.RtspState.RTSPSTATE_M3) {
                setState(WifiDisplaySink.RtspState.RTSPSTATE_M4);
            }
            if (rtspState == WifiDisplaySink.RtspState.RTSPSTATE_M4) {
                setState(WifiDisplaySink.RtspState.RTSPSTATE_M5);
            }
            // SETUP is followed straight away by PLAY, so the session ends at M7 either way.
            if (triggerMethod.equalsIgnoreCase("SETUP")) {
                sendSetup();
                setState(WifiDisplaySink.RtspState.RTSPSTATE_M6);
                sendPlay();
                setState(WifiDisplaySink.RtspState.RTSPSTATE_M7);
            }else if (triggerMethod.equalsIgnoreCase("PLAY")) {
                sendPlay();
                setState(WifiDisplaySink.RtspState.RTSPSTATE_M7);
            } else if (triggerMethod.equalsIgnoreCase("PAUSE")) {
                sendPause();
                setState(WifiDisplaySink.RtspState.RTSPSTATE_M9);
            } else if (triggerMethod.equalsIgnoreCase("TEARDOWN")) {
                sendTeardown();
                // Passing through M8 publishes the teardown step. Reaching DOWN then makes the
                // loop stop at its next check.
                setState(WifiDisplaySink.RtspState.RTSPSTATE_M8);
                setState(WifiDisplaySink.RtspState.RTSPSTATE_DOWN);
            }
        }else{
            // Without a trigger this is an ordinary parameter update: 200 and at most M3 to M4.
            sendStatus(200, cseq);
            if (rtspState == WifiDisplaySink.RtspState.RTSPSTATE_M3) {
                setState(WifiDisplaySink.RtspState.RTSPSTATE_M4);
            }
        }
    }

    /**
     * A false result from read becomes null, which the loop treats as the end of the session.
     */
    private RtspRequest readRequest() throws IOException {
        RtspRequest request = new RtspRequest();
        if(request.read(socket.getInputStream())){
            return request;
        }else{
            return null;
        }
    }

    /**
     * Same null convention as readRequest; callers that ignore the reply discard it.
     */
    private RtspResponse readResponse() throws IOException {
        RtspResponse response=new RtspResponse();
        if(response.read(socket.getInputStream())){
            return response;
        }else{
            return null;
        }
    }

    private void runSessionLoop() {
        try {
            Logger.debug("WFDRTSPSink", "connecting " + remoteHost + ":" + remotePort + " ... ");
            socket = new Socket();
            // Connect times out after 10000 ms. On failure the method returns without publishing,
            // leaving rtspState at DOWN.
            socket.connect(new InetSocketAddress(remoteHost, remotePort), 10000);
            setState(WifiDisplaySink.RtspState.RTSPSTATE_M0);
        } catch (IOException e) {
            Logger.error("WFDRTSPSink", "", e);
            return;
        }

        Logger.debug("WFDRTSPSink", "listening packets ... ");

        while (!isCancelled()) {
            // Also stops once a TEARDOWN trigger or another path has set DOWN.
            if ((socket == null) || (rtspState == WifiDisplaySink.RtspState.RTSPSTATE_DOWN)) break;
            try {
                RtspRequest request=readRequest();
                if(request!=null) {
                    // Stays -1 when the header is missing, so the reply carries no CSeq. A
                    // non-numeric value throws, is caught below, and ends the loop.
                    int cseq = -1;
                    String cseqHeader=request.getHeaderValue("CSeq");
                    if (cseqHeader != null) cseq = Integer.parseInt(cseqHeader);
                    if (request.isOptionsRequest()) {
                        handleOptions(request, cseq);
                    } else if (request.isSetParameterRequest()) {
                        //SET_PARAMETER WFD_TRIGGER_METHOD
                        handleSetParameter(request, cseq);
                    }  else if (request.isGetParameterRequest()) {
                        //GET_PARAMETER capability query
                        handleGetParameter(request, cseq);
                    } else {
                        // Any other method gets 405.
                        sendStatus(405, cseq);
                    }
                    // Only a fully handled request continues the loop. A null request or any
                    // Throwable falls through to the break and closes the session.
                    continue;
                }
            } catch (Throwable e) {
                Logger.error("WFDRTSPSink", "", e);
            }
            break;
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Throwable e) {
            Logger.error("WFDRTSPSink", "", e);
        }
        Logger.debug("WFDRTSPSink", "connection ended.");
        // Publishes DOWN only if the state was not already DOWN, so a TEARDOWN is not reported
        // twice.
        setState(WifiDisplaySink.RtspState.RTSPSTATE_DOWN);
    }

    /**
     * Sent in answer to the source's OPTIONS; the source's reply is read and dropped.
     */
    private void sendOptions() throws IOException {
        RtspRequest request=new RtspRequest();
        request.setMethod("OPTIONS");
        request.setUri("*");
        request.addHeader("Require", "org.wfa.wfd1.0");
        sendRequest(request, cseqCounter++);
        readResponse();
    }

    private void sendPause() throws IOException {
        RtspRequest request=new RtspRequest();
        request.setMethod("PAUSE");
        request.setUri(presentationUrl);
        if (sessionId != null && sessionId.length() > 0) {
            request.addHeader("Session", sessionId);
        }
        sendRequest(request, cseqCounter++);
        readResponse();
    }
    private void sendPlay() throws IOException {
        RtspRequest request=new RtspRequest();
        request.setMethod("PLAY");
        request.setUri(presentationUrl);
        if (sessionId != null && sessionId.length() > 0) {
            request.addHeader("Session", sessionId);
        }
        sendRequest(request, cseqCounter++);
        readResponse();
    }
    private void writeRequest(RtspRequest request) throws IOException {
        OutputStream outStream = socket.getOutputStream();
        // getBytes uses the platform default charset.
        outStream.write(request.toString().getBytes());
        outStream.flush();
    }
    private void writeResponse(RtspResponse response) throws IOException {
        OutputStream outStream = socket.getOutputStream();
        outStream.write(response.toString().getBytes());
        outStream.flush();
    }
    private void sendSetup() throws IOException {
        RtspRequest request=new RtspRequest();
        // Example: "RTP/AVP/UDP;unicast;client_port=15550-15551".
        String transport = "RTP/AVP/UDP;unicast;client_port="+clientRtpPort + "-" + clientRtcpPort;
        request.setMethod("SETUP");
        request.setUri(presentationUrl);
        request.addHeader("Transport", transport);
        sendRequest(request, cseqCounter++);
        RtspMessage response = readResponse();
        if(response.hasHeader("Session")){
            String session=response.getHeaderValue("Session");
            // Keeps only the text before the first semicolon, e.g. "abc123;timeout=30" gives
            // "abc123".
            String[] split = session.split(";");
            if (split.length > 0) {
                this.sessionId = split[0].trim();
            }
        }
        if (response.hasHeader("Transport")) {
            // Tokens are not trimmed, so "server_port=" must come right after a semicolon. The
            // first such token decides and the method returns there.
            String[] split = response.getHeaderValue("Transport").split(";");
            for (String s : split) {
                String prefix="server_port=";
                if (s.startsWith(prefix)) {
                    split = s.substring(prefix.length()).split("-");
                    // "server_port=5000" gives 5000/5001, and "server_port=5000-5001" gives
                    // 5000/5001 from both halves.
                    if (split.length == 1) {
                        serverRtpPort = Integer.valueOf(split[0]);
                        serverRtcpPort = 1 + this.serverRtpPort;
                        return;
                    } else if (split.length <= 1) {
                        return;
                    } else {
                        serverRtpPort = Integer.valueOf(split[0]);
                        serverRtcpPort = Integer.valueOf(split[1]);
                        return;
                    }
                }
            }
        }
    }

    private void sendRequest(RtspRequest request, int cseq) throws IOException {
        addHeaders(request, cseq);
        writeRequest(request);
    }

    private void sendStatus(int statusCode, int cseq) throws IOException {
        RtspResponse response=new RtspResponse();
        response.setStatusCode(statusCode);
        addHeaders(response, cseq);
        writeResponse(response);
    }

    private void sendResponse(RtspResponse response, int cseq) throws IOException {
        addHeaders(response, cseq);
        writeResponse(response);
    }
    private void sendTeardown() throws IOException {
        RtspRequest request=new RtspRequest();
        request.setMethod("TEARDOWN");
        request.setUri(presentationUrl);
        if (sessionId != null && sessionId.length() > 0) {
            request.addHeader("Session", sessionId);
        }
        sendRequest(request, cseqCounter++);
        readResponse();
    }
    /**
     * Publishes only on an actual change, so repeated calls with the same state are silent.
     */
    private void setState(WifiDisplaySink.RtspState state) {
        if (rtspState != state) {
            rtspState = state;
            publishProgress(state);
        }
    }
    @Override
    protected String doInBackground(Void... params) {
        // The task's result is always null; progress updates carry all state.
        runSessionLoop();
        return null;
    }
    @Override
    protected void onProgressUpdate(Object... v) {
        // Runs on the UI thread. Updates from a task that is no longer WifiDisplaySink.activeTask
        // are dropped, and only RtspState values are forwarded.
        WifiDisplaySink.SinkListener listener = WifiDisplaySink.listener;
        if (WifiDisplaySink.activeTask != this) return;
        if (listener != null) {
            for (Object value : v) {
                if (value instanceof WifiDisplaySink.RtspState) {
                    listener.onRtspStateChanged((WifiDisplaySink.RtspState) value);
                }
            }
        }
    }
}
