/*
 * Three lookup tables translate enum constants to fixed case numbers. Each array is as long as its
 * enum's values() and is indexed by ordinal. Listed constants get 1, 2, 3 and so on in the order
 * written, and every other slot stays 0. Each store sits in its own try that catches
 * NoSuchFieldError, so a constant absent from the enum at run time leaves its slot 0 and
 * initialization continues.
 */
package os.tools.manager;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$AlertResponse;
import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;

class scriptManagerActivity$25 {
	/**
	 * Example: CANCEL gets 3 at index CANCEL.ordinal(), whatever that ordinal is, so the stored
	 * numbers do not depend on the ordinals.
	 */
	static final int[] $SwitchMap$os$devwom$smbrowserlibrary$base$AutoRW_RO_Manager$AlertResponse = new int[AutoRW_RO_Manager$AlertResponse.values().length];
	/**
	 * Declared without an initializer; sized at the start of its section in the static block,
	 * after the AlertResponse table is filled.
	 */
	static final int[] $SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime;
	static final int[] $SwitchMap$os$tools$manager$scriptManagerActivity$thisStatus;

	static {
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$AutoRW_RO_Manager$AlertResponse[AutoRW_RO_Manager$AlertResponse.BRICK.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$AutoRW_RO_Manager$AlertResponse[AutoRW_RO_Manager$AlertResponse.SAFE.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$AutoRW_RO_Manager$AlertResponse[AutoRW_RO_Manager$AlertResponse.CANCEL.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}

		// The eight listed TiposMime constants, T_AUDIO through T_YAFFS2, get 1 to 8; any constant
		// not listed stays 0.
		$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime = new int[MimeType$TiposMime.values().length];
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime[MimeType$TiposMime.T_AUDIO.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime[MimeType$TiposMime.T_IMAGE.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime[MimeType$TiposMime.T_VIDEO.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime[MimeType$TiposMime.T_SCRIPT.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime[MimeType$TiposMime.T_ELF.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime[MimeType$TiposMime.T_APK.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime[MimeType$TiposMime.T_COMPRESS.ordinal()] = 7;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$devwom$smbrowserlibrary$base$MimeType$TiposMime[MimeType$TiposMime.T_YAFFS2.ordinal()] = 8;
		} catch (NoSuchFieldError ex) {
		}

		// The five listed thisStatus states of the owner map to 1 to 5 in the same way.
		$SwitchMap$os$tools$manager$scriptManagerActivity$thisStatus = new int[scriptManagerActivity.thisStatus.values().length];
		try {
			$SwitchMap$os$tools$manager$scriptManagerActivity$thisStatus[scriptManagerActivity.thisStatus.BROWSING.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$tools$manager$scriptManagerActivity$thisStatus[scriptManagerActivity.thisStatus.BROWSING_MULTISELECT.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$tools$manager$scriptManagerActivity$thisStatus[scriptManagerActivity.thisStatus.COPYNG.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$tools$manager$scriptManagerActivity$thisStatus[scriptManagerActivity.thisStatus.MOVING.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$os$tools$manager$scriptManagerActivity$thisStatus[scriptManagerActivity.thisStatus.LINKING.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
	}
}
