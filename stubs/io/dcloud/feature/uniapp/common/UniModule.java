// Stand-in for the uni-app host SDK (not its code): the base class of a native module. The host
// creates the module, sets both instances, and hands on the Activity's permission results.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
