package jp.co.calnera.discpluslib.helper.exception;

/**
 * A failure of the library, told by its code, such as "652" for a host that can't be reached.
 */
public class DPException extends Exception {

    public DPException(String code) {
        super(code);
    }
}
