/*
 * Calls the dbi and fso objects through the page bridge. sql() URL-encodes each argument so that
 * slashes, semicolons and quotes stay within one path segment. The tests cover batch execution
 * with rollback, JSON row output, bound query values and the app-folder limit on file names.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

/** The `dbi` database and the `fso` files, as a page calls them. */
public class DbiFsoTest extends AppTestCase
{
	static String sql(String text) throws Exception
	{
		// URLEncoder turns / into %2F and a space into +.
		return URLEncoder.encode(text, "utf-8");
	}

	@Test
	public void batchSQLThenQuery() throws Exception
	{
		assertEquals("true", bridge(main, "dbi/0/batchSQL/" + sql("CREATE TABLE t(a TEXT, n INTEGER); INSERT INTO t VALUES('x', 1);")));
		// Rows come back as a JSON array with numbers unquoted; a query with no SQL answers void.
		assertEquals("[{\"a\":\"x\",\"n\":1}]", bridge(main, "dbi/0/query/" + sql("SELECT * FROM t")));
		assertEquals("void", bridge(main, "dbi/0/query"));
	}

	@Test
	public void badStatementRollsBackAndQuotedSemicolonDoesNotSplit() throws Exception
	{
		bridge(main, "dbi/0/batchSQL/" + sql("CREATE TABLE t(a TEXT)"));
		// One failing statement makes the whole batch answer false. Its earlier insert does not
		// remain, as the later SELECT returns only the two rows added next.
		assertEquals("false", bridge(main, "dbi/0/batchSQL/" + sql("INSERT INTO t VALUES('a');INSERT INTO nowhere VALUES(1)")));
		// Semicolons inside single or double quotes do not split statements.
		assertEquals("true", bridge(main, "dbi/0/batchSQL/" + sql("INSERT INTO t VALUES('b;\"c'); INSERT INTO t VALUES(\"d;'\")")));
		assertEquals("[{\"a\":\"b;\\\"c\"},{\"a\":\"d;'\"}]", bridge(main, "dbi/0/query/" + sql("SELECT a FROM t")));
		// A failing query answers SQLite's error message.
		assertTrue(bridge(main, "dbi/0/query/" + sql("SELECT * FROM nowhere")).startsWith("no such table: nowhere"));
	}

	@Test
	public void queryValuesAreBound() throws Exception
	{
		bridge(main, "dbi/0/batchSQL/" + sql("CREATE TABLE t(a TEXT);INSERT INTO t VALUES('x')"));
		// The value after the SQL is bound to ?, so a quoted OR clause is compared as plain text
		// and matches nothing.
		assertEquals("[]", bridge(main, "dbi/0/query/" + sql("SELECT a FROM t WHERE a=?") + "/" + sql("' OR '1'='1")));
		assertEquals("[{\"a\":\"x\"}]", bridge(main, "dbi/0/query/" + sql("SELECT a FROM t WHERE a=?") + "/x"));
	}

	@Test
	public void writeTextThenReadText() throws Exception
	{
		// The %2F keeps notes/a.txt as one argument; the text itself contains a slash too.
		assertEquals("true", bridge(main, "fso/0/writeText/notes%2Fa.txt/" + sql("hello / world")));
		assertEquals("true", bridge(main, "fso/0/exists/notes%2Fa.txt"));
		assertEquals("hello / world", bridge(main, "fso/0/readText/notes%2Fa.txt"));
		assertEquals("true", bridge(main, "fso/0/remove/notes%2Fa.txt"));
		// Reading a removed file answers false.
		assertEquals("false", bridge(main, "fso/0/readText/notes%2Fa.txt"));
	}

	@Test
	public void namesOutsideTheAppFolderAreRefused() throws Exception
	{
		// Parent-directory names, absolute paths and file: URLs all answer false.
		assertEquals("false", bridge(main, "fso/0/writeText/..%2Fout.txt/x"));
		assertEquals("false", bridge(main, "fso/0/exists/%2Fetc%2Fhosts"));
		assertEquals("false", bridge(main, "fso/0/readText/" + sql("file:///etc/hosts")));
	}
}
