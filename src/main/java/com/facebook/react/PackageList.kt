package com.facebook.react

import com.facebook.react.shell.MainReactPackage
import org.wonday.orientation.OrientationPackage

/**
 * The autolinked packages, which React Native's autolinking writes in a Gradle build: React
 * Native's own package, then that of each native npm dependency in package.json.
 */
class PackageList(reactNativeHost: ReactNativeHost) {

    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage(), OrientationPackage())
}
