/*
 * Runs one synthesis request per call over a fresh TCP connection: connect, send a token request
 * (type 30), await a type 40 reply, send the chunk (type 31), then read type 41 audio packets
 * until one's order equals its total. Each packet is parsed, saved through ChunkAudioCache and
 * reported to the listener; after the last one the cache assembles the result and onReady fires.
 * Failures map server codes to negative error codes, mark the chunk FAILED and call onError. The
 * socket and stopped flag are shared with stop(), which another thread may call to abort a
 * blocking read; the exception that abort causes is then ignored.
 */
package com.zenvivo.customSynthesize.library.chunk;

import android.util.Base64;

import com.zenvivo.customSynthesize.library.bean.Timestamp;

import config.AppSettings;

import config.flags.FeatureToggle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import protocol.HighlightList;

import util.ByteUtils;
import util.ParagraphStyle;

public class ChunkSocketClient {
    /**
     * Volatile so that stop() on another thread sees the current connection to close; closeSocket
     * clears it.
     */
    private volatile Socket socket;
    /**
     * Reset at the start of each requestChunk and set by stop(), so the read loop exits and the
     * resulting exception is not reported as a failure.
     */
    private volatile boolean stopped;

    /**
     * One frame as read: the 8-byte header plus a body whose length comes from the header.
     */
    private static class ChunkPacket {
        final byte[] head;
        final byte[] body;

        ChunkPacket(byte[] head, byte[] body) {
            this.head = head;
            this.body = body;
        }
    }

    /**
     * Carries the negative error code that requestChunk passes to onError; any other exception
     * type defaults to -2603.
     */
    private static class ChunkSocketException extends IOException {
        private final int code;

        ChunkSocketException(int code, String message) {
            super(message);
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * Callbacks run on the thread that calls requestChunk: onPacket for each saved packet, then
     * onReady after the last one, or onError on failure; a stop() that interrupts the read
     * suppresses onError.
     */
    public interface ChunkListener {
        void onPacket(SynthesisChunk chunk, AudioPacket packet);

        void onReady(SynthesisChunk chunk, ChunkBundle result);

        void onError(SynthesisChunk chunk, int code, String message);
    }

    /**
     * Blocks the calling thread for the whole exchange; the finally block closes the socket on
     * every path, including the early return when stopped.
     */
    public void requestChunk(SynthesisChunk chunk, ChunkListener listener) {
        List<AudioPacket> packets = new ArrayList<>();
        try {
            // Cleared here, so a stop() issued before this call does not affect it.
            stopped = false;
            chunk.setState(ChunkState.SENDING);
            ChunkLog.info("SOCKET_BEGIN", "action=requestChunk 开始同步拉流"
                    + ", chunkId=" + chunk.getSourceId()
                    + ", textLen=" + chunk.getText().length()
                    + ", units=" + chunk.getSegments().size()
                    + ", retry=" + chunk.getAttempts()
                    + ", 后续步骤=建连 -> 取token -> 发合成(HEAD31) -> 收合成结果包(HEAD41)");
            connect();
            requestToken();
            awaitToken();
            sendSynthRequest(chunk);
            chunk.setState(ChunkState.RECEIVING);
            while (true) {
                // Checked once per packet; a stop() during a blocking read shows up instead as the
                // exception from the closed socket.
                if (stopped) {
                    return;
                }
                ChunkPacket packet = readPacket();
                byte head = packet.head[0];
                // Type 41 carries audio and type 42 a server error whose attr byte selects the
                // code; any other type aborts with -2199.
                if (head == 41) {
                    AudioPacket parsed = parseSynthPacket(chunk, packet.body);
                    if (parsed == null) {
                        throw new ChunkSocketException(-2603, "HEAD41 parse or save failed");
                    }
                    packets.add(parsed);
                    ChunkLog.info("SOCKET_PACKET_RECEIVE", "下行=HEAD41 合成结果分片已落盘"
                            + ", chunkId=" + chunk.getSourceId()
                            + ", packetId=" + parsed.getPacketId()
                            + ", progress=" + parsed.getOrder() + "/" + parsed.getTotal()
                            + ", textRange=[" + parsed.getStart() + "," + parsed.getEnd() + ")"
                            + ", durationMs=" + parsed.getDuration()
                            + ", audioFile=" + parsed.getFilePath());
                    if (listener != null) {
                        listener.onPacket(chunk, parsed);
                    }
                    // Completion is decided by order == total alone, e.g. the packet with order 5
                    // and sum 5 ends the loop.
                    if (parsed.getOrder() == parsed.getTotal()) {
                        break;
                    }
                } else if (head == 42) {
                    throw toSocketException(packet.head[1], "synthesize exception");
                } else {
                    throw new ChunkSocketException(-2199,
                            "unexpected synthesize packet head=" + packet.head[0] + ", attr=" + packet.head[1]);
                }
            }
            // The cache builds the result from the saved packets before onReady reads it back by
            // chunk ID.
            ChunkAudioCache.getInstance().completeChunk(chunk, packets);
            if (listener != null) {
                listener.onReady(chunk, ChunkAudioCache.getInstance().getResult(chunk.getSourceId()));
            }
            ChunkLog.info("SOCKET_DONE", "action=requestChunk 正常结束"
                    + ", chunkId=" + chunk.getSourceId()
                    + ", receivedPackets=" + packets.size()
                    + ", 已全部收齐并触发 onChunkReady");
        } catch (Exception e) {
            if (stopped) {
                // stop() 主动关闭连接引起的异常，不视为失败
                ChunkLog.info("SOCKET_STOPPED_IGNORE", "action=stop() 主动中止，忽略本次异常"
                        + ", chunkId=" + (chunk == null ? "-" : chunk.getSourceId())
                        + ", ignoredError=" + e.getClass().getSimpleName() + ":" + e.getMessage());
                return;
            }
            // Default for failures outside the protocol, such as I/O errors or the 15 s read
            // timeout.
            int error = -2603;
            if (e instanceof ChunkSocketException) {
                error = ((ChunkSocketException) e).getCode();
            }
            // The error code and message are stored in the chunk's index and outputPath fields, so
            // once the state is FAILED those fields hold the failure details.
            chunk.setIndex(error);
            chunk.setOutputPath(e.getMessage());
            chunk.setState(ChunkState.FAILED);
            ChunkLog.error("SOCKET_FAIL", "action=requestChunk 失败，chunk 状态已置 FAILED"
                    + ", chunkId=" + chunk.getSourceId()
                    + ", code=" + error
                    + ", exception=" + e.getClass().getSimpleName()
                    + ", message=" + e.getMessage());
            if (listener != null) {
                listener.onError(chunk, error, e.getMessage());
            }
        } finally {
            closeSocket();
        }
    }

    /**
     * Closing the socket makes a pending read in requestChunk throw; setting stopped first makes
     * that exception count as a stop rather than a failure.
     */
    public void stop() {
        stopped = true;
        ChunkLog.info("SOCKET_STOP", "action=stop() 请求中断当前 socket 读写并关闭连接");
        closeSocket();
    }

    private void connect() throws IOException {
        ChunkLog.info("SOCKET_CONNECT", "action=正在建立 TCP 连接"
                + ", target=" + AppSettings.getInstance().getIp() + ":" + AppSettings.getInstance().getPort()
                + ", connectTimeoutMs=5000, soReadTimeoutMs=15000");
        // The options are set before connect: a 15 s timeout per read, 100 KB buffers and
        // keep-alive, with a 5 s connect timeout.
        socket = new Socket();
        socket.setSoTimeout(15000);
        socket.setSendBufferSize(100*1024);
        socket.setReceiveBufferSize(100*1024);
        socket.setKeepAlive(true);
        socket.connect(new InetSocketAddress(AppSettings.getInstance().getIp(), AppSettings.getInstance().getPort()), 5000);
        ChunkLog.info("SOCKET_CONNECTED", "action=TCP 已连通"
                + ", remote=" + socket.getRemoteSocketAddress()
                + ", local=" + socket.getLocalSocketAddress()
                + ", keepAlive=true, sendBuf=102400, recvBuf=102400");
    }

    private void requestToken() throws IOException {
        ChunkLog.info("SOCKET_TOKEN_REQUEST", "action=上行发送取 token 请求"
                + ", head=" + describePacketHead(30));
        // The header built here has its length field filled in by sendFrame.
        sendFrame(HighlightList.buildHead(30), HighlightList.buildTokenBody());
    }

    /**
     * Every branch returns or throws, so at most one packet is read; when stopped is already set
     * it returns without reading. FeatureToggle is enabled only on a valid type 40 reply and
     * disabled on every other outcome.
     */
    private void awaitToken() throws IOException {
        while (!stopped) {
            ChunkPacket packet = readPacket();
            ChunkLog.debug("SOCKET_TOKEN_PACKET", "action=等待 token 过程中读到下行包"
                    + ", head=" + describePacketHead(packet.head[0])
                    + ", attr=" + packet.head[1]
                    + ", bodyLen=" + packet.body.length);
            byte head = packet.head[0];
            if (head == 40) {
                // The reply body must be exactly one byte equal to 1; status 0 or 2 maps to -2101,
                // and any other status or body length maps to -2199.
                if (packet.body.length != 1 || packet.body[0] != 1) {
                    FeatureToggle.setEnabled(false);
                    throw tokenStatusException(packet.body);
                }
                FeatureToggle.setEnabled(true);
                ChunkLog.info("SOCKET_TOKEN_SUCCESS", "action=取 token 成功"
                        + ", head=" + describePacketHead(40)
                        + ", statusByte=" + packet.body[0]
                        + ", TokenManager 已标记为可用");
                return;
            }
            if (head == 42) {
                FeatureToggle.setEnabled(false);
                throw toSocketException(packet.head[1], "get token exception");
            }
            FeatureToggle.setEnabled(false);
            throw new ChunkSocketException(-2199,
                    "unexpected token packet head=" + packet.head[0] + ", attr=" + packet.head[1]);
        }
    }

    private void sendSynthRequest(SynthesisChunk chunk) throws IOException {
        byte[] head = HighlightList.buildHead(31);
        // getDisplayText is what goes on the wire; it can differ from getText, whose length is
        // logged separately.
        byte[] body = HighlightList.buildSynthesizeBody(1, 1, chunk.getVoice(), chunk.getDisplayText(), chunk.getProperties(), chunk.getInputMode());
        ChunkLog.info("SOCKET_SYNTH_REQUEST", "action=上行发送 chunk 合成请求"
                + ", head=" + describePacketHead(31)
                + ", chunkId=" + chunk.getSourceId()
                + ", fullTextLen=" + chunk.getText().length()
                + ", transportTextLen=" + chunk.getDisplayText().length()
                + ", requestBodyLen=" + body.length
                + ", snippet=" + snippet(chunk.getDisplayText()));
        sendFrame(head, body);
    }

    /**
     * Keeps values of up to 20 chars whole and shortens longer ones for logs, e.g. the 26-letter
     * alphabet becomes "abcdefghij...qrstuvwxyz".
     */
    private String snippet(String value) {
        if (value == null) {
            return "";
        }
        if (value.length() <= 20) {
            return value;
        }
        return value.substring(0, 10) + "..." + value.substring(value.length() - 10);
    }

    private void sendFrame(byte[] head, byte[] body) throws IOException {
        // The length field counts the 8-byte header too, e.g. a 100-byte body writes 108 at offset
        // 4; the caller's header array is modified in place.
        int totalLength = body.length + 8;
        byte[] len = ByteUtils.toBytes(totalLength);
        System.arraycopy(len, 0, head, 4, len.length);
        OutputStream os = socket.getOutputStream();
        os.write(ByteUtils.concat(head, body));
        os.flush();
        ChunkLog.debug("SOCKET_SEND", "action=上行已 write+flush"
                + ", head=" + describePacketHead(head[0])
                + ", bodyLen=" + body.length
                + ", frameTotalLen=" + totalLength + " (含8字节头)");
    }

    // 帧格式：8 字节头（[0]=类型，[1]=attr，[4..7]=含头的总长度）+ body
    private ChunkPacket readPacket() throws IOException {
        InputStream is = socket.getInputStream();
        // The declared length minus 8 gives the body size; bodies below zero or over 10 MiB are
        // rejected before the buffer is allocated.
        byte[] head = readFully(is, 8);
        int length = ByteUtils.readInt(head, 4) - 8;
        if (length < 0 || length > 10 * 1024 * 1024) {
            throw new IOException("invalid packet length=" + length);
        }
        ChunkLog.debug("SOCKET_READ_HEAD", "action=下行已读完8字节头，准备读 body"
                + ", head=" + describePacketHead(head[0])
                + ", attr=" + head[1]
                + ", bodyLen=" + length);
        return new ChunkPacket(head, readFully(is, length));
    }

    /**
     * Loops because a read may return fewer bytes than asked; a return of -1 (end of stream) or 0
     * throws "socket closed", and a 15 s stall inside one read throws a timeout.
     */
    private byte[] readFully(InputStream is, int length) throws IOException {
        byte[] result = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = is.read(result, offset, length - offset);
            if (read <= 0) {
                throw new IOException("socket closed");
            }
            offset += read;
        }
        return result;
    }

    /**
     * Used only to build log text.
     */
    private static String describePacketHead(int head) {
        if (head == 30) {
            return "30(客户端取token)";
        }
        if (head == 31) {
            return "31(客户端发合成数据)";
        }
        if (head == 40) {
            return "40(服务端token结果)";
        }
        if (head == 41) {
            return "41(服务端合成结果分片)";
        }
        if (head == 42) {
            return "42(服务端异常)";
        }
        return head + "(未知类型)";
    }

    /**
     * Reads fields from the JSON body: Base64 audio in "data", progress in "order" and "sum", time
     * and text ranges, the packet text, and word timings in "time". Any parse or save exception is
     * logged and becomes null, which requestChunk reports as -2603.
     */
    private AudioPacket parseSynthPacket(SynthesisChunk chunk, byte[] body) {
        try {
            byte[] audio = Base64.decode(ParagraphStyle.getString(body, "data"), Base64.DEFAULT);
            int order = Integer.parseInt(ParagraphStyle.getString(body, "order"));
            int total = Integer.parseInt(ParagraphStyle.getString(body, "sum"));
            String timeValue = ParagraphStyle.getString(body, "time");
            String json = new String(body);
            int timeBegin = ParagraphStyle.getInt(json, "timeBegin");
            int timeEnd = ParagraphStyle.getInt(json, "timeEnd");
            int textBegin = ParagraphStyle.getInt(json, "textBegin");
            int textEnd = ParagraphStyle.getInt(json, "textEnd");
            String text = ParagraphStyle.getString(body, "text");
            Timestamp timestamp = new Timestamp(timeBegin, timeEnd, text, textBegin, textEnd);
            Timestamp[] words = ParagraphStyle.parseTimestamps(timeValue);
            timestamp.setTimestamps(words);
            ChunkLog.debug("SOCKET_PACKET_PARSE", "action=解析 HEAD41 JSON 并准备落盘"
                    + ", chunkId=" + chunk.getSourceId()
                    + ", packetProgress=" + order + "/" + total
                    + ", decodedAudioBytes=" + audio.length
                    + ", chunkTextRange=[" + textBegin + "," + textEnd + ")"
                    + ", wordTimestampCount=" + words.length
                    + ", snippet=" + snippet(text));
            // A null return from the cache is handled the same way as a parse failure.
            return ChunkAudioCache.getInstance().savePacket(chunk, order, total, audio, text, textBegin, textEnd, timestamp, words);
        } catch (Exception e) {
            ChunkLog.error("SOCKET_PACKET_PARSE_FAIL", "action=HEAD41 包体 JSON/Base64 解析或落盘失败"
            + ", chunkId=" + (chunk == null ? "-" : chunk.getSourceId())
            + ", exception=" + e.getClass().getSimpleName()
            + ", message=" + e.getMessage());
            return null;
        }
    }

    /**
     * Maps the attr byte of a type 42 packet to a client error code, e.g. attr 52 (server busy)
     * gives -2105; unknown values give -2199 with the attr in the message.
     */
    private ChunkSocketException toSocketException(int code, String action) {
        switch (code) {
            case 50:
                return new ChunkSocketException(-2102, action + ": 申请令牌失败");
            case 51:
                return new ChunkSocketException(-2104, action + ": 未申请令牌的非法操作");
            case 52:
                return new ChunkSocketException(-2105, action + ": 服务器忙");
            case 53:
                return new ChunkSocketException(-2303, action + ": 发送文字为空或者超过单次合成最大字符限制");
            case 54:
                return new ChunkSocketException(-2305, action + ": 语音合成失败");
            case 55:
                return new ChunkSocketException(-2310, action + ": 令牌超时被回收");
            case 56:
                return new ChunkSocketException(-2107, action + ": 模型名称为空");
            case 57:
                return new ChunkSocketException(-2108, action + ": 模型不存在");
            case 58:
                return new ChunkSocketException(-2308, action + ": 当前 AppId 可用引擎数量达到上限");
            default:
                return new ChunkSocketException(-2199, action + ": 其他异常 attr=" + code);
        }
    }

    private ChunkSocketException tokenStatusException(byte[] body) {
        // An empty body is treated as status -1.
        byte status = body.length > 0 ? body[0] : -1;
        if (status == 0) {
            return new ChunkSocketException(-2101, "权限校验未通过");
        }
        if (status == 2) {
            return new ChunkSocketException(-2101, "用户处于排队状态");
        }
        return new ChunkSocketException(-2199, "get token failed status=" + status);
    }

    private void closeSocket() {
        // The field is copied first because stop() on another thread may clear it between the null
        // check and close; close failures are ignored.
        Socket current = socket;
        if (current != null) {
            try {
                ChunkLog.debug("SOCKET_CLOSE", "action=关闭 socket"
                        + ", remoteWas=" + current.getRemoteSocketAddress());
                current.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
