/*
 * load reads the string array on each call and returns a fresh mutable HashSet, so each caller
 * gets its own copy; duplicate entries in the array collapse into one.
 */
package cn.ixlenia.biz.installedgames.exclusion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;

/**
 * Packages never counted as installed games, whatever the game package database says. The list
 * is the build's string-array resource installed_excluded_packages.
 */
public class ExcludedPackages {

    private ExcludedPackages() {
    }

    public static Set load(NineGameClientApplication app) {
        return new HashSet(Arrays.asList(app.getResources().getStringArray(R.array.installed_excluded_packages)));
    }
}
