/*
 * Recognizes links to the PLAI LIVE web page on suite hosts, including wrapped IPFS links, and
 * opens the native app instead. If the app is not installed, it falls back to the suite installer.
 */
package kr.garlarix.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

final class LiveAppShortcut {
    static boolean matches(String value){
        // A wrapped link is judged by its inner host and path, whose query can still carry the app
        // parameter.
        try{Uri u=Uri.parse(value);String[]q=IpfsNames.request(value);if(q!=null)u=Uri.parse("https://"+q[0]+q[1]);
            // Links that ask to install, through install=1 or an #install fragment, are left to
            // the page.
            if(!Arrays.asList("https","ipfs","ipns").contains(u.getScheme())||u.getUserInfo()!=null||
                    (u.getPort()!=-1&&u.getPort()!=443)||"1".equals(u.getQueryParameter("install"))||"install".equals(u.getFragment()))return false;
            String h=u.getHost(),p=u.getPath();
            if(Arrays.asList("suite.example","www.suite.example","suite-co.example","www.suite-co.example").contains(h))
                return Arrays.asList("/plai-live","/plai-live/","/plai-live.html").contains(p);
            if(Arrays.asList("sharing.suite.example","sharing.suite-co.example").contains(h))
                return"/public/plai-live/iphone.html".equals(p)||"/live".equals(p)&&"plai-live".equals(u.getQueryParameter("app"));
        }catch(Exception ignored){}return false;}
    static void open(MainActivity a){String id="plai-live";
        Intent i=a.getPackageManager().getLaunchIntentForPackage(SuiteCatalog.pkg(id));
        if(i!=null)try{a.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));return;}catch(ActivityNotFoundException ignored){}
        // When the app is reported installed but no launch worked, a message is shown instead of
        // offering installation again.
        if(SuiteStatus.installed(a,id))a.toast("PLAI LIVE를 열 수 없습니다. 휴대폰의 앱 설정을 확인해 주세요.");
        else a.openSuite("garlarix-install://suite?apps="+id);}
}
