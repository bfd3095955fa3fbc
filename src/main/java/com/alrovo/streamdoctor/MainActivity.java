/*
 * Builds a single-screen diagnostics dashboard in code, with no XML layout, and runs each scan on
 * one background worker thread. A button click calls startRun, which clears the previous results
 * and marks the screen busy. Work then goes to the worker, which hands each
 * DiagnosticEngine.Result back to the UI thread through append. done() runs last: it clears the
 * busy state and writes recommendations. It also saves a text report in the activity's preferences
 * under "report" and "when", which the share and history actions read later.
 */
package com.alrovo.streamdoctor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Keeps all scan state in fields that are only read and written on the UI thread; the worker
 * thread reaches them only through runOnUiThread.
 */
public final class MainActivity extends Activity {
    private static final int BACK = Color.rgb(5,11,12), PANEL = Color.rgb(12,27,28), PANEL2 = Color.rgb(16,38,35);
    private static final int GREEN = Color.rgb(95,253,120), CYAN = Color.rgb(71,214,222), MUTED = Color.rgb(156,184,180);
    private static final int WHITE = Color.rgb(244,251,248), AMBER = Color.rgb(255,200,101), RED = Color.rgb(255,111,114);

    /**
     * A single thread runs one scan at a time, and queued jobs run in submission order, so two
     * scans never produce results concurrently.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the results of the current run only: startRun clears it, and append, done, reportText
     * and shareReport read it on the UI thread.
     */
    private final List<DiagnosticEngine.Result> results = new ArrayList<>();
    private ProgressBar progress; private Button scan, stability, stream, report, history;
    private TextView status, details, counter, notes, lastRun, passValue, checkValue, failValue;
    /**
     * busy is set and cleared only through busyState; lastMode labels the report header and keeps
     * its default until the first run starts.
     */
    private LinearLayout resultList; private String lastMode = "Full diagnostic"; private boolean busy;

    @Override public void onCreate(Bundle state) {
        // The fullscreen window flag is set before the views are built, and immersive sticky mode
        // then keeps the navigation bar hidden until the user swipes.
        super.onCreate(state); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        drawScreen();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example 1.2dp at density 2.0 gives
     * 2.4 + 0.5 = 2.9, which truncates to 2px.
     */
    private int dp(float value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Every card, button and row background comes from here as a rounded fill with a 1.2dp
     * outline; the radius is given in dp and converted.
     */
    private GradientDrawable bg(int fill, int stroke, int radius) { GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); d.setStroke(dp(1.2f),stroke); return d; }
    private GradientDrawable gradient() { return new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(9,28,26),BACK,Color.rgb(5,18,20)}); }
    private LinearLayout vertical() { LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); return r; }
    private LinearLayout row() { LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    /**
     * Negative sizes pass through unscaled, so -1 and -2 keep their Android meanings, MATCH_PARENT
     * and WRAP_CONTENT; sizes of zero or more are treated as dp. For example, lp(MATCH_PARENT,55,0,0,0,8)
     * gives a full-width row 55dp tall with an 8dp bottom margin.
     */
    private LinearLayout.LayoutParams lp(int w,int h,int left,int top,int right,int bottom){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w>=0?dp(w):w,h>=0?dp(h):h);p.setMargins(dp(left),dp(top),dp(right),dp(bottom));return p;}
    /**
     * The display flag selects a bold condensed face for headings, or a normal sans-serif face for
     * body text.
     */
    private TextView text(String value,int sp,int color,boolean display){TextView t=new TextView(this);t.setText(value);t.setTextColor(color);t.setTextSize(sp);t.setGravity(Gravity.CENTER_VERTICAL);t.setTypeface(Typeface.create(display?"sans-serif-condensed":"sans-serif",display?Typeface.BOLD:Typeface.NORMAL));return t;}
    private ImageView picture(int res,int w,int h){ImageView i=new ImageView(this);i.setImageResource(res);i.setScaleType(ImageView.ScaleType.FIT_CENTER);i.setLayoutParams(lp(w,h,0,0,0,0));return i;}
    /**
     * Focus drives the highlight because the screen is meant for a D-pad. A focused button gets a
     * green outline and scales up by a few percent over 110ms, then reverts when it loses focus.
     * Touch mode does not take focus. Bounds must be set on the icon because setCompoundDrawables,
     * unlike the intrinsic-bounds variant, draws nothing without them.
     */
    @SuppressWarnings("deprecation") private Button button(String label,int drawable,int stroke){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(16);b.setTextColor(WHITE);b.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD));b.setFocusable(true);b.setFocusableInTouchMode(false);b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);b.setPadding(dp(15),dp(4),dp(12),dp(4));Drawable d=getResources().getDrawable(drawable);d.setBounds(0,0,dp(31),dp(31));b.setCompoundDrawables(d,null,null,null);b.setCompoundDrawablePadding(dp(10));b.setBackground(bg(PANEL,stroke,13));b.setOnFocusChangeListener((v,f)->{b.setBackground(bg(f?Color.rgb(24,65,48):PANEL,f?GREEN:stroke,13));b.animate().scaleX(f?1.025f:1).scaleY(f?1.035f:1).setDuration(110).start();});return b;}
    private LinearLayout panel(int stroke) { LinearLayout p=vertical(); p.setPadding(dp(16),dp(15),dp(16),dp(15)); p.setBackground(bg(PANEL,stroke,16)); return p; }

    /**
     * Builds every view and assigns every UI field; busyState, append and showRow dereference
     * those fields, so this must run before any scan can start.
     */
    private void drawScreen() {
        ScrollView root=new ScrollView(this); root.setFillViewport(true); root.setClipToPadding(false); root.setBackground(gradient());
        // The page wraps its content height inside a ScrollView that fills the viewport, so the
        // whole dashboard scrolls on short screens.
        LinearLayout page=vertical(); page.setPadding(dp(23),dp(13),dp(23),dp(20)); root.addView(page,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); setContentView(root);

        LinearLayout head=row(); head.addView(picture(R.drawable.streamdoctor_icon,62,62),lp(62,62,0,0,12,0));
        LinearLayout titles=vertical(); titles.addView(text("STREAMDOCTOR",30,WHITE,true)); titles.addView(text("UNIVERSAL STREAMING DIAGNOSTICS   //   DIAGNOSE  •  DETECT  •  FIX",11,CYAN,true));
        head.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); LinearLayout tag=vertical(); tag.setGravity(Gravity.RIGHT); tag.addView(text("BUTTTERRRRR EDITION",12,GREEN,true)); tag.addView(text("v0.2.0  •  NATIVE ANDROID TV",11,MUTED,false)); head.addView(tag,lp(WRAP_CONTENT,WRAP_CONTENT,5,0,0,0));
        page.addView(head,lp(MATCH_PARENT,WRAP_CONTENT,0,0,0,9)); View line=new View(this); line.setBackgroundColor(Color.rgb(46,111,89)); page.addView(line,lp(MATCH_PARENT,1,0,0,0,13));

        LinearLayout row=row(); row.setGravity(Gravity.TOP); page.addView(row,lp(MATCH_PARENT,WRAP_CONTENT,0,0,0,8));
        // The right column is added with zero weight, then given weight .57 below and re-set so
        // the change is applied. It shares the row width with the left column's .43, after its
        // 12dp left margin.
        LinearLayout left=vertical(), right=vertical(); row.addView(left,new LinearLayout.LayoutParams(0,WRAP_CONTENT,.43f)); row.addView(right,lp(0,WRAP_CONTENT,12,0,0,0));
        ((LinearLayout.LayoutParams)right.getLayoutParams()).weight=.57f; right.setLayoutParams(right.getLayoutParams());

        LinearLayout status=panel(Color.rgb(47,109,74)); status.setBackground(bg(Color.rgb(12,43,31),GREEN,17));
        // The local LinearLayout named status shadows the status TextView field, so the field is
        // reached through this.status here.
        LinearLayout top=row(); top.addView(picture(R.drawable.ic_scan,62,62),lp(62,62,0,0,12,0)); LinearLayout s=vertical(); this.status=text("READY TO DIAGNOSE",24,GREEN,true); details=text("Measure your network and device in one scan.",13,WHITE,false); s.addView(this.status); s.addView(details,lp(MATCH_PARENT,WRAP_CONTENT,0,3,0,0)); top.addView(s,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); status.addView(top);
        // The max of 10 is only an initial value; startRun resets it to the size of each run.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(10); progress.setProgress(0); progress.setProgressTintList(ColorStateList.valueOf(GREEN)); status.addView(progress,lp(MATCH_PARENT,5,2,12,2,8));
        counter=text("Ready when you are. No fake scores.",12,MUTED,false); status.addView(counter); lastRun=text("LAST RUN  //  NOT YET SCANNED",11,CYAN,true); status.addView(lastRun,lp(MATCH_PARENT,WRAP_CONTENT,0,10,0,0)); left.addView(status,lp(MATCH_PARENT,WRAP_CONTENT,0,0,0,11));

        scan=button("RUN FULL DIAGNOSTIC",R.drawable.ic_scan,GREEN); stability=button("NETWORK STABILITY TEST",R.drawable.ic_network,CYAN); stream=button("TEST A STREAM URL",R.drawable.ic_stream,CYAN); report=button("SHARE SUPPORT REPORT",R.drawable.ic_report,Color.rgb(59,109,85)); history=button("VIEW LAST SCAN",R.drawable.ic_device,Color.rgb(59,109,85));
        // All five action buttons share the same 55dp height and 8dp spacing in the left column.
        for(Button b:new Button[]{scan,stability,stream,report,history}) left.addView(b,lp(MATCH_PARENT,55,0,0,0,8));
        scan.setOnClickListener(v->fullScan()); stability.setOnClickListener(v->stabilityScan()); stream.setOnClickListener(v->streamDialog()); report.setOnClickListener(v->shareReport()); history.setOnClickListener(v->historyDialog());

        LinearLayout help=panel(Color.rgb(39,70,60)); help.addView(text("IMPORTANT",13,GREEN,true)); help.addView(text("Universal: works alongside TiviMate, XCIPTV, Smarters, TiviLux and other players. Android doesn't expose their private playback data.",12,MUTED,false),lp(MATCH_PARENT,WRAP_CONTENT,0,5,0,6)); Button h=button("BUFFERING HELP & WI-FI TIPS",R.drawable.ic_solutions,Color.rgb(39,80,67)); h.setTextSize(13); help.addView(h,lp(MATCH_PARENT,45,0,0,0,0)); h.setOnClickListener(v->helpDialog()); left.addView(help,lp(MATCH_PARENT,WRAP_CONTENT,0,6,0,8));

        // Each summary card returns its number TextView, which append and busyState later update.
        LinearLayout summary=row(); passValue=summaryCard(summary,"PASSED",GREEN); checkValue=summaryCard(summary,"REVIEW",AMBER); failValue=summaryCard(summary,"FAILED",RED); right.addView(summary,lp(MATCH_PARENT,WRAP_CONTENT,0,0,0,10));
        LinearLayout resultsPanel=panel(Color.rgb(37,76,68)); LinearLayout resultsHead=row(); resultsHead.addView(text("LIVE SCAN RESULTS",19,WHITE,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); resultsHead.addView(picture(R.drawable.ic_internet,37,37)); resultsPanel.addView(resultsHead);
        // The list scrolls inside a fixed 365dp box. The hint text added here is removed by
        // startRun's removeAllViews on the first run.
        ScrollView listScroll=new ScrollView(this); listScroll.setFillViewport(true); resultList=vertical(); resultList.setPadding(dp(0),dp(3),dp(4),dp(5)); resultList.addView(text("Run Full Diagnostic to inspect your connection, signal, DNS, responsiveness, speed, storage and memory.",13,MUTED,false),lp(MATCH_PARENT,WRAP_CONTENT,3,14,0,0)); listScroll.addView(resultList,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); resultsPanel.addView(listScroll,lp(MATCH_PARENT,365,0,8,0,5)); right.addView(resultsPanel,lp(MATCH_PARENT,WRAP_CONTENT,0,0,0,10));
        LinearLayout notesPanel=panel(Color.rgb(48,95,65)); LinearLayout notesHead=row(); notesHead.addView(picture(R.drawable.ic_solutions,35,35),lp(35,35,0,0,10,0)); notesHead.addView(text("DOCTOR'S NOTES",17,GREEN,true)); notesPanel.addView(notesHead); notes=text("Start a scan to get practical recommendations based on actual measurements.",13,WHITE,false); notesPanel.addView(notes,lp(MATCH_PARENT,WRAP_CONTENT,0,8,0,0)); right.addView(notesPanel,lp(MATCH_PARENT,WRAP_CONTENT,0,0,0,0));

        TextView foot=text("NO ACCOUNT  •  NO HIDDEN PLAYER ACCESS  •  NETWORK PROBES MAY USE DATA  •  DPAD OPTIMIZED",11,MUTED,true); page.addView(foot,lp(MATCH_PARENT,WRAP_CONTENT,3,8,0,0));
        // Focus starts on the full-scan button for remote navigation. A saved report means an
        // earlier run finished, so its time is shown, or "Previous session" when "when" is absent.
        scan.requestFocus(); if(!getPreferences(MODE_PRIVATE).getString("report","").isEmpty()) lastRun.setText("LAST RUN  //  "+getPreferences(MODE_PRIVATE).getString("when","Previous session"));
    }

    /**
     * Each card gets weight 1, so three cards split the row into equal thirds; the value starts as
     * a dash until a run begins.
     */
    private TextView summaryCard(LinearLayout row,String label,int color){LinearLayout p=vertical(); p.setPadding(dp(12),dp(11),dp(10),dp(11)); p.setBackground(bg(PANEL2,Color.rgb(35,79,63),12)); p.addView(text(label,11,MUTED,true)); TextView v=text("—",27,color,true); p.addView(v); LinearLayout.LayoutParams c=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); c.setMargins(dp(0),0,dp(8),0); row.addView(p,c); return v;}

    /**
     * Only entering the busy state zeroes the progress bar and the three counts; leaving it keeps
     * the final numbers on screen. The report and history buttons stay enabled in both states.
     */
    private void busyState(boolean value, String a, String b){busy=value;scan.setEnabled(!value);stability.setEnabled(!value);stream.setEnabled(!value);status.setText(a);details.setText(b);if(value){progress.setProgress(0);passValue.setText("0");checkValue.setText("0");failValue.setText("0");}}
    /**
     * Must be called on the UI thread before work is queued. It resets results and the list so
     * counts from an earlier run never carry over, and it sizes the progress bar to max.
     */
    private void startRun(String mode,int max){lastMode=mode;results.clear();resultList.removeAllViews();busyState(true,"SCANNING IN PROGRESS...","Measurements run in the background. Your remote stays responsive.");progress.setMax(max);counter.setText("0 of "+max+" checks complete");notes.setText("Checking the connection. The scan will distinguish confirmed measurements from potential causes.");}
    /**
     * Recounts the whole list on each result instead of keeping running totals. A status that is
     * not PASS, CHECK or FAIL adds to the list and progress but to none of the cards. For example,
     * after results PASS, CHECK, PASS the cards read 2, 1, 0.
     */
    private void append(final DiagnosticEngine.Result r,int total){results.add(r);showRow(r);progress.setProgress(results.size());counter.setText(results.size()+" of "+total+" checks complete");int pass=0,check=0,fail=0;for(DiagnosticEngine.Result x:results){if(DiagnosticEngine.PASS.equals(x.status))pass++;if(DiagnosticEngine.CHECK.equals(x.status))check++;if(DiagnosticEngine.FAIL.equals(x.status))fail++;}passValue.setText(""+pass);checkValue.setText(""+check);failValue.setText(""+fail);}
    /**
     * Colours the status green, red or amber, and any other status cyan. The detail is cut to two
     * lines in the row, but a click opens a dialog with the full value and detail. Rows are
     * focusable so the D-pad can reach them, and the focus listener swaps in the highlighted
     * outline.
     */
    private void showRow(final DiagnosticEngine.Result r){int color=DiagnosticEngine.PASS.equals(r.status)?GREEN:DiagnosticEngine.FAIL.equals(r.status)?RED:DiagnosticEngine.CHECK.equals(r.status)?AMBER:CYAN;LinearLayout line=row();line.setPadding(dp(11),dp(10),dp(12),dp(10));line.setBackground(bg(Color.rgb(14,38,35),Color.rgb(36,76,66),9));line.addView(picture(iconFor(r.title),38,38),lp(38,38,0,0,10,0));LinearLayout body=vertical();body.addView(text(r.title,15,WHITE,true));TextView d=text(r.detail,11,MUTED,false);d.setMaxLines(2);body.addView(d,lp(MATCH_PARENT,WRAP_CONTENT,0,3,0,0));line.addView(body,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));LinearLayout st=vertical();st.setGravity(Gravity.RIGHT);st.addView(text(r.status,12,color,true));TextView v=text(r.value,12,WHITE,true);v.setGravity(Gravity.RIGHT);v.setMaxWidth(dp(135));st.addView(v);line.addView(st,lp(WRAP_CONTENT,WRAP_CONTENT,6,0,0,0));resultList.addView(line,lp(MATCH_PARENT,WRAP_CONTENT,0,0,0,7));line.setFocusable(true);line.setOnClickListener(v2->new AlertDialog.Builder(this).setTitle(r.title+" — "+r.status).setMessage(r.value+"\n\n"+r.detail).setPositiveButton("Close",null).show());line.setOnFocusChangeListener((v2,f)->line.setBackground(bg(f?Color.rgb(26,64,48):Color.rgb(14,38,35),f?GREEN:Color.rgb(36,76,66),9)));}
    /**
     * Checks run in order and the first match wins. For example, "TCP connection" contains
     * "connection" and gets the network icon, not the buffering one; a title matching nothing gets
     * the internet icon.
     */
    private int iconFor(String title){String t=title.toLowerCase(Locale.US);if(t.contains("wi-fi")||t.contains("connection"))return R.drawable.ic_network;if(t.contains("download")||t.contains("throughput"))return R.drawable.ic_speed;if(t.contains("dns"))return R.drawable.ic_dns;if(t.contains("tcp")||t.contains("stability"))return R.drawable.ic_buffering;if(t.contains("memory")||t.contains("storage")||t.contains("device"))return R.drawable.ic_device;if(t.contains("stream"))return R.drawable.ic_stream;return R.drawable.ic_internet;}

    /**
     * The 10 here only sizes the bar and counter text, and results grows by however many callbacks
     * arrive. done() is called after scan returns on the worker. Callbacks made on the worker
     * before that point are posted to the UI queue ahead of done's runnable, so done counts them.
     * The isFinishing guard drops results that arrive after the activity starts closing.
     */
    private void fullScan(){if(busy)return;startRun("Full diagnostic",10);worker.execute(()->{DiagnosticEngine.scan(getApplicationContext(),r->runOnUiThread(()->{if(!isFinishing())append(r,10);}));done();});}
    /**
     * A single-check run: the stability result is posted as one append, followed by done().
     */
    private void stabilityScan(){if(busy)return;startRun("Network stability",1);worker.execute(()->{DiagnosticEngine.Result r=DiagnosticEngine.stability();runOnUiThread(()->{if(!isFinishing())append(r,1);});done();});}
    /**
     * The busy check applies when the dialog opens. On confirm, the URL is trimmed, and an empty
     * entry only shows a toast without starting a run. An exception from testStream becomes a
     * CHECK result that names only the exception class, so the URL itself never enters results or
     * the saved report.
     */
    private void streamDialog(){if(busy)return;final EditText input=new EditText(this);input.setSingleLine(true);input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);input.setTextColor(Color.BLACK);input.setHint("https://your-authorized-stream.example/playlist.m3u8");LinearLayout holder=vertical();holder.setPadding(dp(20),dp(6),dp(20),0);holder.addView(input);new AlertDialog.Builder(this).setTitle("Check an authorized stream").setMessage("Tests reachability and time to first bytes, not decoding or another player's private data. Avoid plain HTTP URLs containing passwords.").setView(holder).setNegativeButton("Cancel",null).setPositiveButton("Run test",(d,w)->{final String url=input.getText().toString().trim();if(url.isEmpty()){toast("Enter a stream URL first.");return;}startRun("Stream reachability",1);worker.execute(()->{DiagnosticEngine.Result r;try{r=DiagnosticEngine.testStream(url);}catch(Exception e){r=new DiagnosticEngine.Result("Stream URL","Unavailable",DiagnosticEngine.CHECK,"Connection failed ("+e.getClass().getSimpleName()+"). Check URL and authentication.");}final DiagnosticEngine.Result x=r;runOnUiThread(()->{if(!isFinishing())append(x,1);});done();});}).show();}

    /**
     * Chooses the headline by severity: any FAIL gives "ACTION RECOMMENDED", otherwise any CHECK
     * gives the review message, otherwise plain completion. For example, 8 PASS and 2 CHECK gives
     * "SCAN COMPLETE · REVIEW RESULTS". The isDestroyed check skips the update after the activity
     * is torn down. The report is saved with apply(), which writes in the background.
     */
    private void done(){runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()){int fail=0,check=0;for(DiagnosticEngine.Result r:results){if(DiagnosticEngine.FAIL.equals(r.status))fail++;if(DiagnosticEngine.CHECK.equals(r.status))check++;}busyState(false,fail>0?"ACTION RECOMMENDED":(check>0?"SCAN COMPLETE · REVIEW RESULTS":"SCAN COMPLETE"),"These measurements help troubleshoot; they cannot guarantee streaming quality.");counter.setText(results.size()+" checks completed • "+fail+" failed • "+check+" need review");notes.setText(DiagnosticEngine.recommendations(results));String when=new SimpleDateFormat("MMM d, h:mm a",Locale.US).format(new Date());lastRun.setText("LAST RUN  //  "+when);getPreferences(MODE_PRIVATE).edit().putString("report",reportText()).putString("when",when).apply();}});}
    /**
     * Builds the report from the in-memory results in arrival order. It has a mode header, a
     * timestamp with time zone, the device line, one status line plus an indented detail per
     * result, and finally the recommendations.
     */
    private String reportText(){StringBuilder b=new StringBuilder("STREAMDOCTOR v0.2.0 — "+lastMode.toUpperCase(Locale.US)+"\n");b.append(new SimpleDateFormat("yyyy-MM-dd HH:mm z",Locale.US).format(new Date())).append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" · Android ").append(Build.VERSION.RELEASE).append("\nUniversal independent tests (not data from another app).\n\n");for(DiagnosticEngine.Result r:results){b.append("[").append(r.status).append("] ").append(r.title).append(": ").append(r.value).append("\n  ").append(r.detail).append("\n");}b.append("\n").append(DiagnosticEngine.recommendations(results)).append("\n\nStream URLs and credentials are never saved in reports.");return b.toString();}
    /**
     * Uses the in-memory results when there are any, otherwise the last saved report. The text is
     * copied to the clipboard before the share chooser opens, which is why both fallback toasts
     * say it was copied.
     */
    private void shareReport(){String report=results.isEmpty()?getPreferences(MODE_PRIVATE).getString("report",""):reportText();if(report.isEmpty()){toast("Run a scan first.");return;}ClipboardManager cb=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(cb!=null)cb.setPrimaryClip(ClipData.newPlainText("StreamDoctor support report",report));Intent i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_SUBJECT,"StreamDoctor diagnostics");i.putExtra(Intent.EXTRA_TEXT,report);if(i.resolveActivity(getPackageManager())!=null){try{startActivity(Intent.createChooser(i,"Share report"));}catch(Exception e){toast("Report copied to clipboard.");}}else toast("Report copied to clipboard. No sharing app installed.");}
    /**
     * Shows only the saved report, which done() writes, never the in-memory results; copying it
     * sets the clipboard and then confirms with a toast.
     */
    private void historyDialog(){String report=getPreferences(MODE_PRIVATE).getString("report","");if(report.isEmpty()){toast("No saved report yet. Run a scan first.");return;}new AlertDialog.Builder(this).setTitle("Previous StreamDoctor scan").setMessage(report).setNegativeButton("Close",null).setPositiveButton("Copy report",(d,w)->{ClipboardManager cb=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(cb!=null)cb.setPrimaryClip(ClipData.newPlainText("StreamDoctor",report));toast("Copied to clipboard.");}).show();}
    private void helpDialog(){new AlertDialog.Builder(this).setTitle("Doctor's troubleshooting guide").setMessage("BUFFERING TROUBLESHOOTING\n\n1. Compare your Wi-Fi signal with Ethernet if available.\n\n2. Test more than once. One fast download does not prove stable streaming.\n\n3. If only one app or channel buffers, check its player settings and source independently.\n\n4. Some workplace/guest networks block devices from communicating even when their IPs look similar.\n\n5. CMDX/StreamDoctor cannot repair or inspect another application's private cache or playback pipeline without that app's cooperation.\n\n6. Wi-Fi strength details may require permission and enabling device Location on certain Android versions.").setNegativeButton("Close",null).setPositiveButton("Allow Wi-Fi details",(d,w)->wifiPermission()).show();}
    /**
     * Request code 402 must match the check in onRequestPermissionsResult. If fine location is
     * already granted, only a toast is shown.
     */
    private void wifiPermission(){if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},402);else toast("Wi-Fi permission already available. Some TV devices also require Location to be enabled.");}
    /**
     * An empty grants array, as when the request is interrupted, is reported the same way as a
     * denial.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grants){super.onRequestPermissionsResult(code,permissions,grants);if(code==402)toast(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED?"Wi-Fi permission granted. Run a new scan.":"Wi-Fi details unavailable. Other diagnostics still work.");}
    private void toast(String value){Toast.makeText(this,value,Toast.LENGTH_LONG).show();}
    /**
     * shutdownNow interrupts a running scan and drops queued ones; callbacks it already posted are
     * filtered by the isFinishing and isDestroyed guards.
     */
    @Override protected void onDestroy(){super.onDestroy();worker.shutdownNow();}
}
