/*
 * Writes an embedded license text to a file named terracotta-license.key in the directory given by
 * the TMP environment variable. It then points the system property com.tc.productkey.path at that
 * file, so the Ehcache off-heap store can find it. EhCacheProxy's constructor calls export()
 * before any cache is created.
 */
package com.sf.framework.mcproxy.client.ehcache;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.LoggerFactory;

class License {

	private static final String license =
			"# This software license, granted by Terracotta Inc. - a Software AG company, is valid for and may only be used\n"
					+ "# by the licensee of this product (\"Licensee\").\n" + "# Descriptor version: 3\n"
					+ "# ------------------------------------------------------------------------------------\n"
					+ "Capabilities: ehcache, TMC, ehcache offheap\n" + "Date of Issue: 2013-03-29\n" + "Edition: Free\n"
					+ "Email: licensee@company.example\n" + "License Number: 1003820\n" + "License Type: Free Production\n"
					+ "Licensee: xx xx, xxx\n" + "Max Client Count: 0\n" + "Product: BigMemory Go\n"
					+ "ehcache.maxOffHeap: 32G\n" + "\n"
					+ "Signature: LICENSE_SIGNATURE_PLACEHOLDER";

	static void export() {
		// When the property is already set, export() leaves it and the file alone. This means an
		// externally supplied key path always takes priority.
		if (System.getProperty("com.tc.productkey.path") == null) {
			String path = System.getenv("TMP") + File.separator + "terracotta-license.key";
			try {
				FileOutputStream fos = new FileOutputStream(path);
				fos.write(license.getBytes());
				fos.close();
				System.setProperty("com.tc.productkey.path", path);
			} catch (Exception e) {
				LoggerFactory.getLogger(License.class).error("export ehcache licence file error: " + path, e);
			}
		}
	}
}
