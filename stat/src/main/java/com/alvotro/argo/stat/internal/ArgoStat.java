package com.alvotro.argo.stat.internal;

import com.alvotro.argo.stat.ArgoStatConstants;
import com.alvotro.argo.stat.IArgoStat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Product facts read off this machine: the product is AVATAR where its config file exists, else
 * STRATUS; the product's object id is the OBJID line of that product's config file.
 */
public class ArgoStat implements IArgoStat {

	private static final String AVATAR_CONF = "/var/avatar/conf/av/conf";
	private static final String STRATUS_CONF = "/var/sarch/conf/node/conf";

	@Override
	public String get(Key key) {
		boolean avatar = new File(AVATAR_CONF).exists();
		if (key == Key.PRODUCT_NAME) {
			return avatar ? ArgoStatConstants.AVATAR : ArgoStatConstants.STRATUS;
		}
		// PRODUCT_OBJID: the value of the first OBJID line, "" when there is none
		try (BufferedReader confReader = new BufferedReader(new FileReader(avatar ? AVATAR_CONF : STRATUS_CONF))) {
			String line;
			while ((line = confReader.readLine()) != null) {
				String[] configuration = line.split("=");
				if ((configuration.length >= 2) && (configuration[0].equals("OBJID"))) {
					return configuration[1];
				}
			}
			return "";
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the product config file", e);
		}
	}
}
