/*
 * Checks a JSON download manifest for a newer personal VPN build and shows an in-app banner
 * offering it. A 30-second main-thread tick refreshes the banner and starts automatic checks,
 * limited to one every five minutes. The fetch and parse run on a single background thread, and
 * the result is posted back to the main thread, where a generation counter drops results that
 * arrive after close. The banner's "later" button defers the shown offer for twelve hours through
 * preferences, and close stops the tick, aborts any open connection and shuts the executor down.
 */
package cn.welrebex.engineering.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

// Fetches update metadata off the UI thread; UI/timer state is owned by the main thread.
final class VpnUpdates {
    private final Activity activity; private final BooleanSupplier busy; private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final LinearLayout banner; private final TextView title;
    private final String current; private final long currentCode;
    /**
     * Starting lastCheck at -300000 lets the first automatic check pass the five-minute gate,
     * since elapsedRealtime is never negative.
     */
    private boolean resumed, checking, closed; private UpdateOffer offer; private long lastCheck = -300000;
    /**
     * The connection is written on the network thread and read by close on the main thread, hence
     * volatile.
     */
    private int generation; private volatile HttpsURLConnection connection;

    private final Runnable tick = new Runnable() { public void run() {
        // The tick reschedules itself only while resumed and not closed, so pause or close ends
        // the chain.
        if (!resumed || closed) return; refresh(); check(false); ui.postDelayed(this, 30_000); }};

    VpnUpdates(Activity a, LinearLayout root, BooleanSupplier busy) {
        activity=a; this.busy=busy; prefs=a.getSharedPreferences("vpn-update-notice", Activity.MODE_PRIVATE);
        try{PackageInfo p=a.getPackageManager().getPackageInfo(a.getPackageName(),0);current=p.versionName;
            // API 28 and later use the long version code; older releases fall back to the int
            // versionCode.
            currentCode=Build.VERSION.SDK_INT>=28?p.getLongVersionCode():p.versionCode;}
        catch(Exception e){throw new IllegalStateException("UPDATE_INSTALLED_VERSION", e);}
        banner=new LinearLayout(a);banner.setOrientation(LinearLayout.VERTICAL);banner.setPadding(dp(15),dp(8),dp(15),dp(8));
        banner.setBackgroundColor(Color.rgb(232,242,255));banner.setVisibility(View.GONE);title=new TextView(a);
        title.setTextColor(Color.rgb(19,47,71));title.setTextSize(14);banner.addView(title);LinearLayout buttons=new LinearLayout(a);
        Button download=button("下载更新"),later=button("稍后提醒");buttons.addView(download,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        buttons.addView(later,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));banner.addView(buttons);
        // The banner is inserted at index 1, so root needs at least one existing child or addView
        // throws.
        root.addView(banner,1,new LinearLayout.LayoutParams(-1,-2));
        // Clicks do nothing without an offer or while busy; if no activity can open the link, a
        // toast is shown instead.
        download.setOnClickListener(v->{if(offer!=null&&!busy.getAsBoolean()){try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(offer.downloadUrl())).addCategory(Intent.CATEGORY_BROWSABLE));}
            catch(Exception ignored){Toast.makeText(activity,"请打开官网 vendor.example 下载个人 VPN更新。",Toast.LENGTH_LONG).show();}}});
        // Stores the offer key and an expiry 43,200,000 ms (12 hours) ahead, which refresh passes
        // to UpdateOffer.deferred.
        later.setOnClickListener(v->{if(offer==null)return;prefs.edit().putString("key",offer.key()).putLong("until",System.currentTimeMillis()+43_200_000L).apply();refresh();});
    }
    private int dp(int v){return (int)(v*activity.getResources().getDisplayMetrics().density+.5f);}
    private Button button(String s){Button b=new Button(activity);b.setText(s);b.setAllCaps(false);return b;}
    /**
     * Removing pending ticks before posting keeps a repeated resume from starting a second
     * 30-second chain.
     */
    void resume(){if(closed)return;resumed=true;ui.removeCallbacks(tick);ui.post(tick);} void pause(){resumed=false;ui.removeCallbacks(tick);}
    /**
     * Bumping generation makes any result still in flight be ignored, and disconnecting unblocks a
     * pending read.
     */
    void close(){closed=true;pause();generation++;HttpsURLConnection c=connection;if(c!=null)c.disconnect();network.shutdownNow();}

    /**
     * A manual check skips only the five-minute gate: with lastCheck 100000 and now 250000, an
     * automatic call returns because 150000 < 300000. The checking flag still blocks overlapping
     * runs.
     */
    void check(boolean manual){if(closed||!resumed||checking)return;long now=SystemClock.elapsedRealtime();
        if(!manual&&now-lastCheck<300_000)return;checking=true;lastCheck=now;int run=++generation;network.execute(()->{UpdateOffer next=null;boolean ok=false;
            // Any failure while fetching or parsing leaves ok false, so the existing offer is kept
            // unchanged.
            try{next=parse(fetch(),current,currentCode);ok=true;}catch(Exception ignored){}
            UpdateOffer row=next;boolean good=ok;ui.post(()->{if(closed||run!=generation)return;checking=false;if(good){offer=row;
                // A successful manual check clears any stored deferral so the banner can reappear.
                if(manual)prefs.edit().remove("key").remove("until").apply();refresh();}
                if(manual&&resumed)Toast.makeText(activity,good?(offer==null?"当前已是最新个人 VPN（"+current+"）。":"发现新版，请使用上方“下载更新”。")
                                :"暂时无法检查更新，请稍后重试。当前工作可以继续。",Toast.LENGTH_LONG).show();});});}
    private void refresh(){if(closed)return;boolean deferred=UpdateOffer.deferred(offer,prefs.getString("key",""),prefs.getLong("until",0),
                    System.currentTimeMillis());banner.setVisibility(resumed&&!busy.getAsBoolean()&&offer!=null&&!deferred?View.VISIBLE:View.GONE);
        // The banner shows only while resumed, not busy, with an offer, and not deferred.
        if(offer!=null)title.setText("个人 VPN有新版本 "+offer.version+"，当前为 "+current+"。请保存当前工作后更新。");}
    /**
     * Redirects are refused and both timeouts are 8 seconds.
     */
    private String fetch()throws Exception{HttpsURLConnection c=(HttpsURLConnection)new URL("https://vendor.example/downloads/manifest.json").openConnection();
        connection=c;c.setInstanceFollowRedirects(false);c.setConnectTimeout(8000);c.setReadTimeout(8000);c.setUseCaches(false);
            c.setRequestProperty("Accept","application/json");c.setRequestProperty("Cache-Control","no-cache");
            // A declared length of -1 (unknown) passes here, and the read loop below enforces the
            // 64 KiB cap.
            c.setRequestProperty("User-Agent","EngineeringPersonalVPN-UpdateCheck");try{if(c.getResponseCode()!=200||c.getContentLengthLong()>65536)throw new IOException("UPDATE_HTTP");
            try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[4096];int n;
                // Counts the bytes actually received, so a body without a declared length is also
                // capped at 65536.
                while((n=in.read(buffer))!=-1){if(out.size()+n>65536)throw new IOException("UPDATE_LIMIT");out.write(buffer,0,n);}
                // Strict decoding throws on malformed UTF-8 instead of substituting replacement
                // characters.
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(out.toByteArray())).toString();}}
        finally{c.disconnect();if(connection==c)connection=null;}}
    /**
     * Rejects text longer than 65536 chars and manifests with more than 32 entries before building
     * any rows.
     */
    static UpdateOffer parse(String text,String current,long currentCode)throws Exception{if(text==null||text.length()>65536)
            throw new IOException("UPDATE_LIMIT");JSONArray files=new JSONObject(text).getJSONArray("files");if(files.length()>32)
            throw new IOException("UPDATE_FILES");List<UpdateOffer.Row> rows=new ArrayList<>();
        for(int i=0;i<files.length();i++){JSONObject item=files.getJSONObject(i);UpdateOffer.Row row=new UpdateOffer.Row();
            row.kind=item.optString("kind");row.platform=item.optString("platform");
            // Every entry becomes a row, but only personal-vpn android entries get version, file,
            // hash, package and sizes filled in.
            if("personal-vpn".equals(row.kind)&&"android".equals(row.platform)){row.version=item.getString("version");row.file=item.getString("file");
                row.sha256=item.getString("sha256");row.packageName=item.getString("packageName");Object bytes=item.get("bytes"),code=item.get("versionCode");
                // bytes and versionCode must be JSON integers: a value written as 12.0 parses as
                // Double and a quoted number as String, and both throw here.
                if(!(bytes instanceof Integer)&&!(bytes instanceof Long)||
                        !(code instanceof Integer)&&!(code instanceof Long))throw new IOException("UPDATE_INTEGER");
                row.bytes=((Number)bytes).longValue();row.versionCode=((Number)code).longValue();}rows.add(row);}
        // Which row, if any, becomes the offer is decided by UpdateOffer.select.
        return UpdateOffer.select(rows,current,currentCode);}
}
