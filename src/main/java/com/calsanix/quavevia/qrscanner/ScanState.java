package com.calsanix.quavevia.qrscanner;

/**
 * States of the capture state machine.
 */
enum ScanState {

    /**
     * A frame has been requested and awaits decoding.
     */
    PREVIEW,
    /**
     * Only from this state does restartPreview request a frame.
     */
    SUCCESS,
    DONE
    
}
