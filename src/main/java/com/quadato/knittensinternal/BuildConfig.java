package com.quadato.knittensinternal;

/**
 * What Android's build makes for the app's package; KnittensEnviroment reads FLAVOR by
 * reflection. This build is the Google Play production flavour.
 */
public final class BuildConfig
{
    public static final String FLAVOR = "googleProd";
}
