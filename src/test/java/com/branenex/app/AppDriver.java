package com.branenex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric the way a user does: opens the screens the app starts, taps,
 * types and waits for the server's answers, which arrive on the main looper.
 */
class AppDriver {
    Activity current;

    Activity launch(Class<? extends Activity> screen) {
        current = Robolectric.buildActivity(screen).setup().get();
        return current;
    }

    /** Opens the screen that the current one started last. */
    Activity follow() {
        Intent next = Shadows.shadowOf(current).getNextStartedActivity();
        assertNotNull("no screen started from " + current.getClass().getSimpleName(), next);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return current;
    }

    /** Opens screens the app starts until it reaches the given one. */
    <T extends Activity> T followTo(Class<T> screen) {
        for (int i = 0; i < 5 && (!screen.isInstance(current) || current.isFinishing()); i++) {
            if (current instanceof IntroWizardActivity)
                tap(R.id.txtNext);
            if (Shadows.shadowOf(current).peekNextStartedActivity() == null)
                waitFor(() -> Shadows.shadowOf(current).peekNextStartedActivity() != null);
            follow();
        }
        assertTrue("reached " + current.getClass().getSimpleName(), screen.isInstance(current));
        return screen.cast(current);
    }

    /**
     * From a start signed out, goes through the intro to the sign-in screen, and signs in there
     * with the login id and password.
     */
    LoginActivity signIn(String loginId, String password) {
        if (followTo(LoginActivity.class).findViewById(R.id.login_id) == null || !(current instanceof LoginActivity))
            throw new AssertionError("no sign-in screen");
        return signInHere(loginId, password);
    }

    LoginActivity signInHere(String loginId, String password) {
        LoginActivity login = (LoginActivity) current;
        if (login.findViewById(R.id.login_id).getVisibility() != View.VISIBLE)
            tap(R.id.txt_sign_in_with);
        type(R.id.login_id, loginId);
        return enterPassword(login, password);
    }

    /** With the login id entered: agrees to the terms, goes on to the password and signs in with it. */
    private LoginActivity enterPassword(LoginActivity login, String password) {
        ((android.widget.CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        tap(R.id.next_button);
        waitFor(() -> login.findViewById(R.id.password).isShown());
        type(R.id.password, password);
        tap(R.id.sign_in_button);
        return login;
    }

    /** From a start signed out, signs in as 9800000001 / secret and waits for the dashboard's society. */
    MainActivity signInToDashboard() {
        launch(MainActivity.class);
        signIn("9800000001", "secret");
        MainActivity main = followTo(MainActivity.class);
        waitFor(() -> ((TextView) main.findViewById(android.R.id.text2)).getText().length() > 0);
        return main;
    }

    /** Picks the drawer's item on the dashboard, as a user does, and opens the screen it starts. */
    Activity openDrawer(int itemId) {
        MainActivity main = (MainActivity) current;
        android.view.MenuItem item = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        main.onNavigationItemSelected(item);
        ShadowLooper.idleMainLooper();
        return follow();
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    void tap(int viewId) {
        assertTrue(current.findViewById(viewId).performClick());
        ShadowLooper.idleMainLooper();
    }

    void type(int viewId, String text) {
        ((TextView) current.findViewById(viewId)).setText(text);
    }

    /** The texts the screen shows, top to bottom as the view tree holds them. */
    List<String> visibleTexts() {
        return visibleTexts(current.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the screen into a PNG file. */
    void savePicture(File file) throws IOException {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Picks the item of the screen's options menu, as a user does, after checking it is shown. */
    void menu(int itemId) {
        ShadowLooper.idleMainLooper();
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(current);
        current.onCreateOptionsMenu(menu);
        current.onPrepareOptionsMenu(menu);
        android.view.MenuItem item = menu.findItem(itemId);
        assertTrue(current.getClass().getSimpleName() + " shows " + itemId, item != null && item.isVisible());
        current.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list row at the position once the list holds more rows than that, footers aside. */
    void tapRow(android.widget.AbsListView list, int position) {
        int footers = list instanceof android.widget.ListView ? ((android.widget.ListView) list).getFooterViewsCount() : 0;
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - footers > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** The shown view, under root, whose text is the text, or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The row, of the list under root, that shows the text. */
    static View row(View root, String text) {
        View row = find(root, text);
        assertNotNull(text + " is shown", row);
        while (!(row.getParent() instanceof android.widget.AdapterView))
            row = (View) row.getParent();
        return row;
    }

    /** Taps the list row or clickable view, under root (the screen when null), that shows the text. */
    void tapText(View root, String text) {
        View row = find(root != null ? root : current.getWindow().getDecorView(), text);
        assertNotNull(text + " is shown", row);
        while (!(row.getParent() instanceof android.widget.AdapterView) && !row.hasOnClickListeners())
            row = (View) row.getParent();
        if (row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The views of the dialog shown last. */
    static View dialogView() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Picks the spinner's entry that shows the text, as a user does. */
    static void pick(android.widget.Spinner spinner, String text) {
        int position = -1;
        for (int i = 0; i < spinner.getCount(); i++)
            if (text.contentEquals((CharSequence) spinner.getItemAtPosition(i)))
                position = i;
        assertTrue(text + " is offered", position >= 0);
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
    void tapDialogButton(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        assertTrue(button.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Signs in on the sign-in screen through its mobile-number field, e.g. "+91 9800000001". */
    LoginActivity signInByMobile(String mobile, String password) {
        LoginActivity login = (LoginActivity) current;
        String[] parts = mobile.split(" ", 2);
        type(R.id.countryCode, parts[0]);
        type(R.id.mobileNumberText, parts[1]);
        return enterPassword(login, password);
    }

    /** Hands the result the current screen finished with to the screen that started it, which becomes current. */
    Activity returnTo(Activity caller) {
        assertTrue(current.getClass().getSimpleName() + " finished", current.isFinishing());
        Shadows.shadowOf(caller).receiveResult(current.getIntent(), Shadows.shadowOf(current).getResultCode(), Shadows.shadowOf(current).getResultIntent());
        ShadowLooper.idleMainLooper();
        current = caller;
        return caller;
    }

    /** Taps the row of the list that shows the text, as a user does, once the list shows it. */
    void tapRow(int listId, String text) {
        tapRow(current.getWindow().getDecorView(), listId, text);
    }

    /** Taps the row that shows the text in the list under the root, such as a dialog's view. */
    void tapRow(View root, int listId, String text) {
        android.widget.AdapterView<?> list = root.findViewById(listId);
        View[] row = new View[1];
        waitFor(() -> {
            layOut(list);
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++)
                if (visibleTexts(list.getChildAt(i)).toString().contains(text))
                    row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        assertNotNull("a row shows " + text, row[0]);
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** Lays the view out on a phone's width, as the screen does, so that a list makes its rows. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** The texts shown under the root, such as a dialog's view. */
    List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** From a start signed out, signs in as 9800000001 / secret, a gatekeeper by the dashboard's answer, to the gate home. */
    MainActivity signInToGateHome() {
        launch(MainActivity.class);
        signIn("9800000001", "secret");
        MainActivity main = followTo(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.button_entry) != null);
        return main;
    }

    /** The JSON body of the count-th request with that method and path, once the server has got it. */
    com.google.gson.JsonObject sentJson(JobServer server, String method, String path, int count) {
        waitFor(() -> server.sent(method, path).size() >= count);
        assertTrue(method + " " + path + " sent " + count, server.sent(method, path).size() >= count);
        return com.google.gson.JsonParser.parseString(server.sent(method, path).get(count - 1).getBody().readUtf8()).getAsJsonObject();
    }
}
