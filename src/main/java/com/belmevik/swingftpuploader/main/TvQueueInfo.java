package com.belmevik.swingftpuploader.main;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

    public class TvQueueInfo {

        private static final Logger logger = LoggerFactory.getLogger(TvQueueInfo.class);

        // Sequence numbers of the queued videos.
        ArrayList<Integer> sequenceList;

        // Allocate an empty queue
        public TvQueueInfo() {
            sequenceList = new ArrayList<Integer>();
        }


        /**
         * Brackets, commas, spaces, CR, LF and tab are delimiters, so "[2, 3]" yields 2 and 3.
         * An empty string gives an empty queue, and a null answer throws.
         */
        public TvQueueInfo(String answer) {
            // Parse a string
            // Example: [2,3]
            String sValue = null;
            int iValue = 0;
            Integer vs = null;

            sequenceList = new ArrayList<Integer>(); // Avoids a null pointer exception
            StringTokenizer tokens = new StringTokenizer(answer, "[, ]\r\n\t");
            while (tokens.hasMoreTokens()) {
                sValue = tokens.nextToken();
                try {
                    // decode also reads radix prefixes: "010" becomes 8 and "0x1F" becomes 31.
                    iValue = Integer.decode(sValue);
                    vs = new Integer(iValue);
                    sequenceList.add(vs);
                } catch(NumberFormatException nfe) {
                    logger.info(nfe.getMessage());
                    logger.info("Ignoring non-numeric data.");
                }
            }
        }


        @Override
        public String toString() {
            int iValue;
            String sValue;
            StringBuffer line = new StringBuffer();

            int n = size();

            // For the input "[2,3]" this builds "{count=2,sequences={2,3}}".
            line.append("{count=" + new Integer(n).toString());

            String sep = "";
            line.append(",sequences={");
            for(int i=0; i<n; i++) {
                iValue = get(i);
                sValue = new Integer(iValue).toString();
                line.append(sep + sValue);
                sep = ",";
            }
            line.append("}}");
            return line.toString();
        }

        public int size() {
            return sequenceList.size();
        }

        /**
         * Throws IndexOutOfBoundsException when index is outside 0 to size()-1.
         */
        public int get(int index) {
            return sequenceList.get(index);
        }
        
    }
