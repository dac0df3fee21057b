package unnamed;

/**
 * The row of the old HBase client API (a row key with its cells) that XMLTableInputFormat names;
 * that class fails every call with an Error, so nothing reads a RowResult.
 */
public class RowResult {
}
