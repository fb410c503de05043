/*
 * Converts between Map messages and single JSON objects in UTF-8 for a MINA codec filter. The
 * encoder casts each written message to a Map and writes its JSON text as one buffer. The decoder
 * reads every remaining byte of the incoming buffer as one JSON text and outputs a HashMap of its
 * top-level entries. Every session shares one encoder and one decoder instance, and neither keeps
 * state between calls.
 */
package com.dorriza.beacon.filter.json;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.json.JSONObject;

/**
 * One datagram is one JSON object in UTF-8: maps written to the session go out as that object, and
 * each datagram that comes in is handed on as a Map of its keys and values.
 */
public class CodeFactory implements ProtocolCodecFactory {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            // A message that is not a Map throws ClassCastException at this cast.
            byte[] bytes = new JSONObject((Map<?, ?>) message).toString().getBytes(UTF8);
            out.write(IoBuffer.wrap(bytes));
        }
    };

    private final ProtocolDecoder decoder = new ProtocolDecoderAdapter() {
        @Override
        public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            // There is no framing, so the whole remaining buffer must hold exactly one object; a
            // partial object throws JSONException in the parse below.
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            JSONObject json = new JSONObject(new String(bytes, UTF8));
            Map<String, Object> message = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSONObject.NULL becomes a plain Java null, so readers can test for null
                // directly; nested objects and arrays stay as org.json types.
                message.put(key, json.isNull(key) ? null : json.get(key));
            }
            out.write(message);
        }
    };

    /**
     * Both getters ignore the session and return the shared adapters built above.
     */
    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
