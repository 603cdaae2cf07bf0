package com.norrilin.mysmokeeffect.utils;

import android.support.v4.content.FileProvider;

/**
 * GenericFileProvider is a provider class to serve files
 *
 */

public class GenericFileProvider extends FileProvider {

}
