package coldfusion.document.pdf;

import coldfusion.runtime.ApplicationException;

/** 40-bit encryption cannot restrict fill-in, screen readers, assembly or degraded printing. */
public class InvalidEncryptionPermission extends ApplicationException {
}
