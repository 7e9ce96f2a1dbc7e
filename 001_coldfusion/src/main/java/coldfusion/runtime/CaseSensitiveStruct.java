package coldfusion.runtime;

import java.util.LinkedHashMap;

/** A struct whose keys keep their case and are told apart by it. */
public class CaseSensitiveStruct extends LinkedHashMap<String, Object> {
}
