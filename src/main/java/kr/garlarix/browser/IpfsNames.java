package kr.garlarix.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class IpfsNames {
    static final String FEED="https://suite.example/ipfs/sites.json";
    interface Result{void done(String u);}
    interface Source{JSONObject load() throws Exception;}
    final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * One thread with a 16-slot queue; when the queue is full or after close, execute throws and
     * resolve reports an empty string.
     */
    final ExecutorService worker=new ThreadPoolExecutor(1,1,0,TimeUnit.SECONDS,new ArrayBlockingQueue<>(16));
    final SharedPreferences prefs;
    final Source source;
    /**
     * Replaced whole and never mutated, so display on the main thread reads either the old or the
     * new map while the worker swaps it.
     */
    volatile Map<String,String> sites=new HashMap<>();
    /**
     * Read and written only in refresh, which runs only on the worker thread.
     */
    long checked;
    volatile boolean closed;
    IpfsNames(Context c){this(c,IpfsNames::downloadIndex);}
    IpfsNames(Context c,Source source){
        this.source=source;prefs=c.getSharedPreferences("ipfs-publications",Context.MODE_PRIVATE);
        // A stored index that fails to parse or validate leaves the map empty, so the bundled
        // asset is tried next.
        try{sites=validate(new JSONObject(prefs.getString("index","{}")));}catch(Exception ignored){}
        if(sites.isEmpty())try(InputStream in=c.getAssets().open("ipfs-static/sites.json")){
            sites=validate(new JSONObject(new String(IpfsFrontend.read(in,131072),StandardCharsets.UTF_8)));
        }catch(Exception ignored){}
    }
    static boolean domain(String host){
        if(host==null||host.length()>253||!host.contains("."))return false;
        // The -1 split keeps empty labels, so "a..b" or a trailing dot fails; each label is 1 to
        // 63 lowercase letters, digits or inner hyphens.
        for(String label:host.split("\\.",-1))if(!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"))return false;
        return true;
    }
    static boolean garlarixHost(String host){
        return host!=null&&(host.equals("suite.example")||host.endsWith(".suite.example")
            ||host.equals("suite-co.example")||host.endsWith(".suite-co.example")||host.equals("suite-alt.example")
            ||host.equals("portal.example")||host.endsWith(".portal.example")||host.equals("portal-alt.example")||host.endsWith(".portal-alt.example"));
    }
    static Map<String,String> validate(JSONObject j) throws Exception{
        if(j.optInt("schema")!=1)throw new IOException("IPFS publication format");
        // relatedSites entries are merged into a copy of sites; a host present in both throws
        // instead of letting one entry win.
        JSONObject s=new JSONObject(j.getJSONObject("sites").toString());
        if(j.has("relatedSites")){
            JSONObject related=j.getJSONObject("relatedSites");
            for(Iterator<String> it=related.keys();it.hasNext();){
                String host=it.next();if(s.has(host))throw new IOException("Duplicate IPFS publication");
                s.put(host,related.get(host));
            }
        }
        // The 500 limit counts merged entries, and one bad host or CID rejects the whole index, so
        // a partial map is never installed.
        if(s.length()>500)throw new IOException("IPFS index size");
        Map<String,String> next=new LinkedHashMap<>();
        for(Iterator<String> it=s.keys();it.hasNext();){
            String host=it.next(),cid=s.getJSONObject(host).getString("cid");
            if(!domain(host)||!garlarixHost(host)||!cid.matches("b[a-z2-7]{20,62}"))throw new IOException("IPFS publication entry");
            next.put(host,cid);
        }
        return next;
    }static String[] request(String url){try{URI u=new URI(url);
    // Only the exact wrapper URL with path "/ipfs/" and no explicit port qualifies; a missing
    // query makes getRawQuery null, and that exception returns null.
    if(!"https".equals(u.getScheme()) || !"suite.example".equals(u.getHost()) || u.getPort() != -1 || u.getRawUserInfo() != null || !"/ipfs/".equals(u.getPath())) return null;
    // Pairs without "=" are skipped, and a repeated key keeps its last value. For example,
    // "host=docs.suite.example&path=%2Fa" yields [docs.suite.example, /a, 0], because auto
    // defaults to "0".
    Map<String, String> q=new HashMap<>();for(String p:u.getRawQuery().split("&")){String[] x=p.split("=",2);if(x.length==2)q.put(x[0],URLDecoder.decode(x[1],"UTF-8"));}
    String host=q.get("host"),path=q.getOrDefault("path","/");return(domain(host)&&garlarixHost(host)&&path.startsWith("/")&&!path.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*"))?new String[]{host,path,q.getOrDefault("auto","0")}:null;}catch(Exception e){return null;}}
    static JSONObject downloadIndex() throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(FEED).openConnection();
        // Redirects are refused so the index comes only from FEED, and the body is capped at
        // 131072 bytes while reading.
        c.setConnectTimeout(7000);c.setReadTimeout(7000);c.setInstanceFollowRedirects(false);c.setUseCaches(false);
        try{
            if(c.getResponseCode()!=200)throw new IOException("IPFS index unavailable");
            try(InputStream in=c.getInputStream();ByteArrayOutputStream o=new ByteArrayOutputStream()){
                byte[]b=new byte[4096];int n;while((n=in.read(b))!=-1){if(o.size()+n>131072)throw new IOException("IPFS index size");o.write(b,0,n);}
                return new JSONObject(o.toString("UTF-8"));
            }
        }finally{c.disconnect();}
    }
    void refresh(){
        // checked is stamped even when loading fails, so a failing feed is retried only after 60
        // seconds.
        if(checked!=0&&System.currentTimeMillis()-checked<60000)return;
        try{
            JSONObject j=source.load();Map<String,String>next=validate(j);sites=next;
            // The raw JSON is saved rather than the merged map, so the constructor validates it
            // again on the next start.
            prefs.edit().putString("index",j.toString()).apply();
        }catch(Exception ignored){}finally{checked=System.currentTimeMillis();}
    }
    void resolve(String url,Result r){
        // URLs that are not wrappers are answered at once on the caller's thread.
        String[] q=request(url);if(q==null){r.done(url);return;}
        // A known CID goes to its subdomain gateway with the wrapped path. An unknown host with
        // auto=1 falls back to plain https; otherwise it takes the IPNS form through
        // UrlPolicy.ipfsGateway. The callback is dropped once close has run.
        try{worker.execute(()->{refresh();String cid=sites.get(q[0]);String target=cid==null
                ?(q[2].equals("1")?"https://"+q[0]+q[1]:UrlPolicy.ipfsGateway("ipns://"+q[0]+q[1]))
                :"https://"+cid+".ipfs.inbrowser.link"+q[1];handler.post(()->{if(!closed)r.done(target);});});
        }catch(RejectedExecutionException e){r.done("");}
    }
    String display(String url){
        String[] q=request(url);
        if(q!=null)return(q[2].equals("1")?"":"ipfs://")+q[0]+q[1];
        try{
            URI u=new URI(url);String suffix,ns;
            if(!"https".equals(u.getScheme())||u.getPort()!=-1||u.getRawUserInfo()!=null)return url;
            String host=u.getHost();if(host.endsWith(".ipfs.inbrowser.link")){ns="ipfs";suffix=".ipfs.inbrowser.link";}
            else if(host.endsWith(".ipns.inbrowser.link")){ns="ipns";suffix=".ipns.inbrowser.link";}else return url;
            String label=host.substring(0,host.length()-suffix.length());
            if(ns.equals("ipfs")){if(!label.matches("b[a-z2-7]{20,62}"))return url;
                // A CID found in the map is shown as its host; an unknown CID stays as the label.
                for(Map.Entry<String,String>e:sites.entrySet())if(e.getValue().equals(label)){label=e.getKey();break;}
            // the gateway label writes dots as '-' and dashes as '--'
            }else{if(label.contains("."))return url;label=label.replace("--","_").replace("-",".").replace("_","-");}
            // An empty path is shown as "/", and the query and fragment are kept raw. A null host
            // throws and returns the URL unchanged.
            return ns+"://"+label+(u.getRawPath().isEmpty()?"/":u.getRawPath())+(u.getRawQuery()==null?"":"?"+u.getRawQuery())+(u.getRawFragment()==null?"":"#"+u.getRawFragment());
        }catch(Exception e){return url;}
    }
    /**
     * closed is set before shutdown so a task already running posts nothing visible.
     */
    void close(){closed=true;worker.shutdownNow();handler.removeCallbacksAndMessages(null);}
}
