/*
 * Checks how ModelPermission turns permission letters into bits, how filterPermissions masks them,
 * and what isPermittedAll and isPermittedAny give, including for an empty mask.
 */
package com.alvotro.argo.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelPermissionTest {

	@Test
	public void lettersGiveTheirBitsCaseSensitively() {
		// The space among the letters is accepted, and S, L and p grant setup, live media and PTZ
		// control.
		ModelPermission p = new ModelPermission("SL p");
		assertTrue(p.isPermittedAll(ModelPermission.PERM_DEV_SETUP | ModelPermission.PERM_DEV_MEDIA_LIVE | ModelPermission.PERM_DEV_PTZ_CONTROL));
		// These letters grant neither PTZ manage nor GUI setup.
		assertFalse(p.isPermittedAny(ModelPermission.PERM_DEV_PTZ_MANAGE | ModelPermission.PERM_GUI_SETUP));
	}

	@Test(expected = NullPointerException.class)
	public void unknownLetterIsRefused() {
		// An unknown letter is not ignored: it ends in a NullPointerException.
		new ModelPermission("L#");
	}

	@Test
	public void filterKeepsOnlyTheMaskedBits() {
		ModelPermission p = new ModelPermission("SLA");
		// After masking with 0xC, L and A keep their bits while S loses its bit.
		p.filterPermissions(0xC);
		assertTrue(p.isPermittedAll(ModelPermission.PERM_DEV_MEDIA_LIVE | ModelPermission.PERM_DEV_ARCHIVE));
		assertFalse(p.isPermittedAny(ModelPermission.PERM_DEV_SETUP));
	}

	@Test
	public void allNeedsEveryBitAndAnyNeedsOne() {
		ModelPermission p = new ModelPermission("L");
		assertFalse(p.isPermittedAll(ModelPermission.PERM_DEV_MEDIA_LIVE | ModelPermission.PERM_DEV_ARCHIVE));
		assertTrue(p.isPermittedAny(ModelPermission.PERM_DEV_MEDIA_LIVE | ModelPermission.PERM_DEV_ARCHIVE));
		// An empty mask counts as fully permitted but never as any permitted.
		assertTrue(p.isPermittedAll(0));
		assertFalse(p.isPermittedAny(0));
	}
}
