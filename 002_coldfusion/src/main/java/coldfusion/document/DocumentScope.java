package coldfusion.document;

import coldfusion.runtime.Struct;

/** The CFDOCUMENT variables of the document being built, such as the page numbers. */
public class DocumentScope extends Struct {
}
