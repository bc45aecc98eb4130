package com.alvotro.argo.media.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * interface to media provider.
 *
 */
public interface IMediaProvider {

    /**
     * Serialization works because every field type (ArrayList, Date, Chunk) is itself
     * serializable.
     */
    class Coverage implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Chunk is an inner class, not a static one, so it is created as coverage.new Chunk().
         * Each instance keeps a hidden reference to its Coverage, so serializing a Chunk also
         * writes that Coverage.
         */
        public class Chunk  implements Serializable {
            private static final long serialVersionUID = 1L;
            public Date from;
            public Date to;
        }
        /**
         * Every list starts empty, so a Coverage with no data has empty lists rather than nulls.
         */
        public List<Chunk> records = new ArrayList<Chunk>();
        public List<Chunk> analytics = new ArrayList<Chunk>();
        public List<Chunk> motions = new ArrayList<Chunk>();
        public List<Chunk> events = new ArrayList<Chunk>();
        public List<Chunk> klvs = new ArrayList<Chunk>();
    }
        
    /** stream number #0 - snapshot stream */
    public final static int STREAM_NUM_SNAPSHOT = 0;

    /** stream number #1 - full resolution stream */
    public final static int STREAM_NUM_FULL_RES1 = 1;

    /**
     * generate media URL for stream
     * @param videoObjId - video device identifier
     * @param audioObjId - audio device identifier, or null
     * @param stream - stream number (video, audio, messages, etc.)
     * @param from - start time
     * @param to - end time
     * @return String presenting stream url
     * @throws MediaNotAvailableException 
     */
    String getMediaURL(String videoObjId, String audioObjId, long stream, Date from, Date to) throws MediaNotAvailableException;

    /**
     * request snapshot of given channel at given date in JPEG buffer.
     * @param channel - device channel identifier
     * @param date - timestamp
     * @param streamNum - stream number (video, audio, messages, etc.)
     * @throws MediaNotAvailableException 
     */
    byte[] getJPEGSnapshot(String channel, Date date, long streamNum) throws MediaNotAvailableException;

    Map<String, Coverage> getCoverage(String[] channels, Date from, Date to) throws MediaNotAvailableException;
}
