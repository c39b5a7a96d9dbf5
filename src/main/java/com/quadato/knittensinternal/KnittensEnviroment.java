package com.quadato.knittensinternal;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

public class KnittensEnviroment
{

	/**
	 * Flavors are matched by substring, and every "Qa2" flavor also contains "Qa". Qa2 is excluded
	 * here so isQA and isQA2 are never both true.
	 */
	public static boolean isQA()
	{
		Log.i("FLAVOR", "isQA" + getBuildConfigFlavor());
		String flavor = getBuildConfigFlavor();
		return flavor.contains("Qa") && !flavor.contains("Qa2");
	}

	public static boolean isQA2()
	{
		Log.i("FLAVOR", "isQA2" + getBuildConfigFlavor());
		return getBuildConfigFlavor().contains("Qa2");
	}

	public static boolean isStaging()
	{
		Log.i("FLAVOR", "isStaging" + getBuildConfigFlavor());
		return getBuildConfigFlavor().contains("Staging");
	}

	public static boolean isProd()
	{
		Log.i("FLAVOR", "isProd" + getBuildConfigFlavor());
		return getBuildConfigFlavor().contains("Prod");
	}

	public static boolean isGoogle()
	{
		Log.i("FLAVOR", "isGoogle" + getBuildConfigFlavor());
		return getBuildConfigFlavor().contains("Google");
	}

	public static boolean isAmazon()
	{
		Log.i("FLAVOR", "isAmazon" + getBuildConfigFlavor());
		return getBuildConfigFlavor().contains("Amazon");
	}

	/**
	 * Reads FLAVOR by reflection from the BuildConfig class in the app's code package, which need
	 * not be its application id. Returns null if that class or field cannot be found or read.
	 * Android joins the flavours' names with the first one in lower case ("googleProd"), so its
	 * first letter is raised to match as the rest.
	 */
	private static String getBuildConfigFlavor()
	{
		try
		{
			Class<?> buildConfig = Class.forName(KnittensEnviroment.class.getPackage().getName() + ".BuildConfig");
			Field field = buildConfig.getField("FLAVOR");
			String flavor = (String) field.get(null);
			return flavor.substring(0, 1).toUpperCase(Locale.US) + flavor.substring(1);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
