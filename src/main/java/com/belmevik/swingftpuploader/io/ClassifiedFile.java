package com.belmevik.swingftpuploader.io;

import java.io.File;
import java.util.BitSet;

/**
 * A file that carries classifications: 0 marks an intermediate (pivotal) file that is never
 * uploaded, 1 marks an uploadable one. A file may carry both.
 */
public class ClassifiedFile extends File {
    private static final long serialVersionUID = 1L;
    private static final String[] NAMES = { "pivotal", "uploadable" };

    private final BitSet classes = new BitSet();

    public ClassifiedFile(String pathname) {
        super(pathname);
    }

    public void setClassification(int classification) {
        classes.set(classification);
    }

    public boolean isClassifiedAs(int classification) {
        return classes.get(classification);
    }

    /**
     * Names the classifications, e.g. "uploadable" or "pivotal, uploadable"; "unclassified" when none.
     */
    public String format() {
        StringBuilder text = new StringBuilder();
        for (int i = classes.nextSetBit(0); i >= 0; i = classes.nextSetBit(i + 1)) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(i < NAMES.length ? NAMES[i] : "class " + i);
        }
        return text.length() == 0 ? "unclassified" : text.toString();
    }
}
