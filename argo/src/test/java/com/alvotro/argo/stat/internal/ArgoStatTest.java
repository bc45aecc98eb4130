/*
 * Checks that ArgoStat takes the product name and object id from the product config files. With
 * only the STRATUS node config present, it reports STRATUS and that file's OBJID. Once an AVATAR
 * config exists, that file wins. The test is skipped where a real AVATAR config is installed,
 * because it writes to that path.
 */
package com.alvotro.argo.stat.internal;

import static org.junit.Assert.assertEquals;

import com.alvotro.argo.stat.IArgoStat;
import com.alvotro.argo.testdb.TestDb;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assume;
import org.junit.Test;

public class ArgoStatTest {

	private final ArgoStat stat = new ArgoStat();

	@Test
	public void productFactsComeFromTheProductsConfigFile() throws Exception {
		Assume.assumeFalse("an AVATAR product is installed here", Files.exists(Paths.get("/var/avatar/conf/av/conf")));
		try (AutoCloseable stratus = TestDb.conf("/var/sarch/conf/node/conf", "HOST=node6\nOBJID=6\n")) {
			assertEquals("STRATUS", stat.get(IArgoStat.Key.PRODUCT_NAME));
			assertEquals("6", stat.get(IArgoStat.Key.PRODUCT_OBJID));
			// Expecting 42 shows that the comment line is skipped, the first OBJID line is used
			// and the value ends at the next '='.
			try (AutoCloseable avatar = TestDb.conf("/var/avatar/conf/av/conf", "# avatar\nOBJID=42=x\nOBJID=43\n")) {
				assertEquals("AVATAR", stat.get(IArgoStat.Key.PRODUCT_NAME));
				assertEquals("42", stat.get(IArgoStat.Key.PRODUCT_OBJID));
			}
		}
	}
}
