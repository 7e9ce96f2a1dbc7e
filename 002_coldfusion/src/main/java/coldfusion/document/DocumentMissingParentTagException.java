package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/** cfdocumentitem used outside cfdocument and cfdocumentsection. */
public class DocumentMissingParentTagException extends ApplicationException {
}
