/*
 * Alert dialog fragment whose buttons, cancel action and custom view are wired by method name
 * rather than by listener objects. A DialogBuilder collects the settings, several setters being
 * plain aliases of others, and build hands the builder to a new dialog. onCreateDialog turns the
 * builder into an AlertDialog, calling the view factory at once and the button handlers on click.
 * Every handler goes through call, which finds the named method by reflection on the target or the
 * host activity and passes the dialog, so handlers can read getData and getDialogView.
 */
package net.alromex.android.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Message dialog whose buttons, cancel action and content view call methods found by name on a
 * target (a fragment or activity; the host activity when the target is null). Button and cancel
 * handlers are {@code void m(ConfirmDialog)}, view factories {@code View m(ConfirmDialog)}.
 */
public class ConfirmDialog extends DialogFragment {

    /** A handler: the method name on a target. */
    private static class Handler {
        final Object target;
        final String method;
        /**
         * String resource of the button text; 0 for cancel and view handlers, which have no
         * button.
         */
        final int label;

        Handler(Object target, int label, String method) {
            this.target = target;
            this.label = label;
            this.method = method;
        }
    }

    public static class DialogBuilder {
        private int icon, title, messageId;
        private Object[] messageArgs;
        private String messageText;
        private Handler positive, negative, cancel, viewFactory;
        private Object data;

        public DialogBuilder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public DialogBuilder setTitle(int title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(int messageId, Object... args) {
            this.messageId = messageId;
            this.messageArgs = args;
            return this;
        }

        public DialogBuilder setMessageFormat(int messageId, Object... args) {
            return setMessage(messageId, args);
        }

        public DialogBuilder setMessage(String format, Object... args) {
            // Formatted at once with the default locale, and preferred over a resource message
            // when both are set.
            this.messageText = String.format(format, args);
            return this;
        }

        public DialogBuilder setMessageText(String format, Object... args) {
            return setMessage(format, args);
        }

        public DialogBuilder setPositiveButton(Object target, int label, String method) {
            positive = new Handler(target, label, method);
            return this;
        }

        public DialogBuilder setPositiveButton(int label, String method) {
            return setPositiveButton(null, label, method);
        }

        public DialogBuilder setButton(Object target, int label, String method) {
            return setPositiveButton(target, label, method);
        }

        public DialogBuilder setNegativeButton(Object target, int label, String method) {
            negative = new Handler(target, label, method);
            return this;
        }

        public DialogBuilder setNegativeButton(int label, String method) {
            return setNegativeButton(null, label, method);
        }

        public DialogBuilder setDismissButton(Object target, int label, String method) {
            return setNegativeButton(target, label, method);
        }

        /** A negative button that also handles cancelling the dialog. */
        public DialogBuilder setCancelButton(int label, String method) {
            // Registers the same method for the button and for cancel, since tapping outside or
            // pressing back does not press the negative button.
            setNegativeButton(null, label, method);
            return setCancelAction(null, method);
        }

        public DialogBuilder setCancelAction(Object target, String method) {
            cancel = new Handler(target, 0, method);
            return this;
        }

        public DialogBuilder setCancelMethod(Object target, String method) {
            return setCancelAction(target, method);
        }

        public DialogBuilder setViewFactory(Object target, String method) {
            viewFactory = new Handler(target, 0, method);
            return this;
        }

        public DialogBuilder setViewInitializer(Object target, String method) {
            return setViewFactory(target, method);
        }

        public DialogBuilder setViewInitMethod(String method) {
            return setViewFactory(null, method);
        }

        public DialogBuilder setData(Object data) {
            this.data = data;
            return this;
        }

        public DialogBuilder setPayload(Object data) {
            return setData(data);
        }

        public ConfirmDialog build() {
            ConfirmDialog dialog = new ConfirmDialog();
            // The builder is held only in this field and not in the fragment's arguments, so it
            // does not survive the fragment being recreated.
            dialog.builder = this;
            return dialog;
        }

        public ConfirmDialog create() {
            return build();
        }
    }

    /**
     * Null in a fragment that the system recreated from saved state.
     */
    private DialogBuilder builder;
    /**
     * Set only when a view factory is given, and only after onCreateDialog has run.
     */
    private View dialogView;

    public Object getData() {
        return builder.data;
    }

    public Object getPayload() {
        return getData();
    }

    public View getDialogView() {
        return dialogView;
    }

    /** Show the dialog even when the host's state was already saved. */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        // commitAllowingStateLoss avoids the exception a normal commit throws after
        // onSaveInstanceState.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The named methods cannot be rebuilt, so the recreated fragment is removed instead of
        // showing an empty dialog.
        if (builder == null) {        // recreated by the system: the handlers are gone
            // Stops the fragment from trying to show the placeholder dialog returned below.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
        if (builder.icon != 0)
            b.setIcon(builder.icon);
        if (builder.title != 0)
            b.setTitle(builder.title);
        if (builder.messageText != null)
            b.setMessage(builder.messageText);
        else if (builder.messageId != 0)
            b.setMessage(getString(builder.messageId, builder.messageArgs));
        if (builder.viewFactory != null) {
            // The factory runs now, before the buttons are set, so a button handler can already
            // read getDialogView.
            dialogView = (View) call(builder.viewFactory);
            b.setView(dialogView);
        }
        if (builder.positive != null)
            b.setPositiveButton(builder.positive.label, (d, which) -> call(builder.positive));
        if (builder.negative != null)
            b.setNegativeButton(builder.negative.label, (d, which) -> call(builder.negative));
        return b.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Skips a recreated fragment, which has no builder.
        if (builder != null && builder.cancel != null)
            call(builder.cancel);
    }

    /** Call the handler's method with this dialog; a null method does nothing. */
    private Object call(Handler handler) {
        if (handler.method == null)
            return null;
        // A null target means the activity the dialog is attached to.
        Object target = handler.target != null ? handler.target : getActivity();
        // getDeclaredMethod sees only methods declared in one class, so the loop climbs
        // superclasses to find a handler that is private or inherited.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(handler.method, ConfirmDialog.class);
                // Allows private handler methods to be called.
                m.setAccessible(true);
                return m.invoke(target, this);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (IllegalAccessException | InvocationTargetException e) {
                // An exception thrown inside the handler arrives wrapped and is rethrown unchecked
                // with the method name.
                throw new RuntimeException("dialog handler " + handler.method, e);
            }
        }
        // Reached when no class up the hierarchy declares a method of that name taking a
        // ConfirmDialog.
        throw new IllegalArgumentException("no method " + handler.method + " in " + target.getClass());
    }
}
