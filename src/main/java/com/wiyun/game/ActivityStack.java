/*
 * Hosts a stack of child activities inside one ActivityGroup window. startPage starts a child
 * through the LocalActivityManager under a random UUID tag, adds its decor view to the container
 * from createContainer and hides the previous top. popTo destroys the entries above a position and
 * reveals the new top. After every push or pop, refreshChrome recomputes Home's banner, title bar
 * and title from the stack depth. On restore the stack is rebuilt from the saved classes and
 * extras, and one pending result is routed back to a ResultForwarder child; initStack must run
 * before any push, which onCreate ensures.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.wiyun.game.widget.RoundRectFrameLayout;

import java.util.Stack;
import java.util.UUID;

abstract class ActivityStack extends ActivityGroup implements ActivityHost {
    /**
     * The one outstanding startPageForResult call. A later call replaces it, so only the most recent
     * request is forwarded.
     */
    private static final class PendingResult {
        ResultForwarder forwarder;
        int requestCode;
        Intent intent;
    }
    
    /**
     * tag is the LocalActivityManager id used to destroy the child, extras are what gets saved and
     * replayed on restore, and view is the child's decor view held in container.
     */
    private static final class StackEntry {
        String tag;
        Class<?> activityClass;
        Intent extras;
        View view;
        CharSequence title;
    }
    
    private Stack<StackEntry> stack;
    private PendingResult pendingResult;
    
    private int backVisibility;
    private int headerVisibility;
    
    private ViewGroup container;
    
    /**
     * Registered for com.wiyun.game.CLEAR_STACK in initStack and unregistered in onDestroy.
     */
    private BroadcastReceiver clearReceiver = new ClearStackReceiver(this);

    /**
     * Passes true for ActivityGroup's single-activity mode, so only one child is kept resumed at a
     * time.
     */
    public ActivityStack() {
        super(true);
    }
    
    /**
     * Home's bar and title views are static and may be null, so each apply method checks before
     * using them.
     */
    private void applyBackVisibility() {
        if (Home.bannerBar != null) {
            Home.bannerBar.setVisibility(backVisibility);
        }
    }
    
    private void applyHeaderVisibility() {
        if (Home.titleBar != null) {
            Home.titleBar.setVisibility(headerVisibility);
        }
    }
    
    private void applyTitle() {
        if (Home.titleView != null) {
            Home.titleView.setText(getTopTitle());
        }
    }
    
    /**
     * Called after every push and pop. applyBackground receives a fresh createContainer() result,
     * not the container field.
     */
    private void refreshChrome() {
        backVisibility = getBackVisibility();
        applyBackVisibility();
        
        headerVisibility = getHeaderVisibility();
        applyHeaderVisibility();
        
        applyTitle();
        
        applyBackground(createContainer());
    }
    
    protected abstract ViewGroup createContainer();

    /**
     * Searches from the top for the newest entry of the child's class. Finishing the root finishes
     * the whole group; a higher entry is popped along with everything above it, so finishing index
     * 2 of 4 leaves indexes 0 and 1. A child whose class is not on the stack is ignored.
     */
    @Override
    public void finishFromChild(Activity child) {
        final int n = stack.size();
        int pos = -1;
        for (int i = n - 1; i >= 0; i--) {
            final StackEntry e = stack.get(i);
            if (e.activityClass == child.getClass()) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            if (pos == 0) {
                finish();
            } else {
                popTo(pos);
            }
        }
    }
    
    @Override
    public void popOne() {
        final int n = stack.size();
        
        if (n > 1) {
            popTo(n - 1);
        }
    }

    @Override
    public void popToRoot() {
        popTo(1);
    }
    
    // destroys every entry at or above pos and shows the new top
    protected void popTo(int pos) {
        final int top = stack.size();
        
        for (int i = top - 1; i >= pos; i--) {
            final StackEntry e = stack.pop();
            getLocalActivityManager().destroyActivity(e.tag, true);
            container.removeView(e.view);
        }
        
        final StackEntry newTop = stack.isEmpty() ? null : stack.peek();
        if (newTop != null) {
            newTop.view.setVisibility(View.VISIBLE);
            newTop.view.requestFocus();
        }
        
        refreshChrome();
    }

    /**
     * The uuid extra gives the child its own tag. If no window, decor view or content frame comes
     * back, nothing is pushed. The previous top is hidden rather than destroyed, so popping back
     * shows it unchanged.
     */
    @Override
    public void startPage(Class<?> activityClass, Intent extras) {
        final Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(this, activityClass);
        final String tag = UUID.randomUUID().toString();
        intent.putExtra("uuid", tag);
        final Window window = getLocalActivityManager().startActivity(tag, intent);
        final View v = window != null ? window.getDecorView() : null;
        if (v != null) {
            final FrameLayout dc = (FrameLayout) v.findViewById(android.R.id.content);
            if (dc != null) {
                // Removes the child content frame's foreground drawable, as onStart does for the
                // group's own frame.
                dc.setForeground(null);
                
                final Context context = window != null ? window.getContext() : null;
                final CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
                
                final StackEntry top = stack.isEmpty() ? null : stack.peek();
                
                final StackEntry e = new StackEntry();
                e.tag = tag;
                e.activityClass = activityClass;
                e.extras = extras;
                e.view = v;
                e.title = title;
                stack.push(e);
                
                if (e.view != null) {
                    e.view.setVisibility(View.VISIBLE);
                    e.view.setFocusableInTouchMode(true);
                    ((ViewGroup) e.view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                
                if (top != null) {
                    top.view.setVisibility(View.GONE);
                }
                
                // The container is created on the first successful push and reused for every later
                // one.
                if (container == null) {
                    container = createContainer();
                }
                container.addView(e.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                
                e.view.requestFocus();
                
                refreshChrome();
            }
        }
    }

    /**
     * Passes false to a only when the top entry is a UserDashboard, and true otherwise, including
     * when the stack is empty.
     */
    protected void applyBackground(ViewGroup view) {
        StackEntry top = stack.isEmpty() ? null : stack.peek();
        if (view instanceof RoundRectFrameLayout) {
            ((RoundRectFrameLayout) view).setRounded(top == null || 
                    top.activityClass != UserDashboard.class);
        }
    }

    protected boolean isRootLocked() {
        return false;
    }
    
    /**
     * The child is started from the group itself, so its result arrives in this class's
     * onActivityResult. The intent and requestCode are kept so onSaveInstanceState can store them.
     */
    @Override
    public void startPageForResult(ResultForwarder activity, Intent intent, int requestCode) {
        final PendingResult r = new PendingResult();
        r.forwarder = activity;
        r.intent = intent;
        r.requestCode = requestCode;
        pendingResult = r;
        startActivityForResult(intent, requestCode);
    }
    
    @Override
    public Context getContext() {
        return this;
    }
    
    protected void initStack() {
        stack = new Stack<StackEntry>();
        backVisibility = getBackVisibility();
        headerVisibility = getHeaderVisibility();
        
        final IntentFilter filter = new IntentFilter("com.wiyun.game.CLEAR_STACK");
        registerReceiver(clearReceiver, filter);
    }
    
    /**
     * True for zero or one entries, which shows the banner and hides the title bar at the root.
     */
    protected boolean isRoot() {
        return stack.size() <= 1;
    }
    
    protected int getBackVisibility() {
        return isRoot() ? View.VISIBLE : View.GONE;
    }

    protected int getHeaderVisibility() {
        return isRoot() ? View.GONE : View.VISIBLE;
    }
    
    protected CharSequence getTopTitle() {
        final StackEntry e = stack.isEmpty() ? null : stack.peek();
        return e == null ? null : e.title;
    }
    
    /**
     * Delivers the result to the pending forwarder whatever requestCode it carries, then clears
     * the pending entry so it is used once. With nothing pending, the result is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingResult != null) {
            pendingResult.forwarder.onActivityResult(requestCode, resultCode, data);
            pendingResult = null;
        }
    }
    
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        
        initStack();
    }

    @Override
    protected void onDestroy() {
        stack.clear();
        pendingResult = null;
        unregisterReceiver(clearReceiver);
        
        super.onDestroy();
    }

    /**
     * Replays startPage for each saved class and its extras from bottom to top, so children
     * start afresh instead of restoring their views. The pending result is rebuilt only when the
     * new top implements ResultForwarder, and it then points at that new instance.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        final int n = inState.getInt("stack_depth");
        for (int i = 0; i < n; i++) {
            final String prefix = "_" + i + "_";
            
            final Class<?> activityClass = (Class) inState.getSerializable(prefix + "class");
            
            final Intent extras = (Intent) inState.getParcelable(prefix + "extra");
            
            startPage(activityClass, extras);
        }
        
        if (n > 0) {
            final Activity activity = getCurrentActivity();
            if (activity instanceof ResultForwarder) {
                final Intent intent = (Intent) inState.getParcelable("pri");
                if (intent != null) {
                    final int requestCode = inState.getInt("prc");
                    final PendingResult pendingResult = new PendingResult();
                    this.pendingResult = pendingResult;
                    pendingResult.intent = intent;
                    pendingResult.requestCode = requestCode;
                    pendingResult.forwarder = (ResultForwarder) activity;
                }
            }
        }
    }

    /**
     * Reapplies the last computed visibilities and title to Home's static views on every resume
     * without recomputing them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        applyBackVisibility();
        applyHeaderVisibility();
        applyTitle();
    }

    /**
     * Each index i is stored under _i_class and _i_extra, with stack_depth for the count; prc and
     * pri hold the pending request. Titles and views are not saved, because startPage recreates
     * them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        final int n = stack.size();
        outState.putInt("stack_depth", stack.size());
        for (int i = 0; i < n; i++) {
            final String prefix = "_" + i + "_";
            
            final StackEntry e = stack.get(i);
            outState.putSerializable(prefix + "class", e.activityClass);
            outState.putParcelable(prefix + "extra", e.extras);
        }
        
        if (pendingResult != null) {
            outState.putInt("prc", pendingResult.requestCode);
            outState.putParcelable("pri", pendingResult.intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        final FrameLayout dc = (FrameLayout) findViewById(android.R.id.content);
        if (dc != null) {
            dc.setForeground(null);
        }
    }
}
