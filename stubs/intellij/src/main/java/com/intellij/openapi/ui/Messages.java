// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/** Message and input dialogs, shown with JOptionPane. */
public class Messages {
    public static final int YES = 0;
    public static final int NO = 1;

    /** Test hook, as the platform's TestDialogManager.setTestDialog: when set, answers message and yes/no dialogs. */
    public static java.util.function.ToIntFunction<String> testDialog;
    /** Test hook, as TestDialogManager.setTestInputDialog: when set, answers input dialogs (null = cancel). */
    public static java.util.function.Function<String, String> testInputDialog;

    public static void showErrorDialog(String message, String title) {
        if (testDialog != null) {
            testDialog.applyAsInt(message);
            return;
        }
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showInfoMessage(String message, String title) {
        if (testDialog != null) {
            testDialog.applyAsInt(message);
            return;
        }
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /** Returns YES or NO; closing the dialog counts as NO. */
    public static int showYesNoDialog(String message, String title, Icon icon) {
        if (testDialog != null) {
            return testDialog.applyAsInt(message);
        }
        int answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon);
        return answer == JOptionPane.YES_OPTION ? YES : NO;
    }

    public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
        return showYesNoDialog(message, title, icon);
    }

    /**
     * Asks for a line of text; returns null when cancelled. Input the validator refuses is reported and asked for
     * again.
     */
    public static String showInputDialog(Project project, String message, String title, Icon icon,
                                         String initialValue, InputValidator validator) {
        if (testInputDialog != null) {
            return testInputDialog.apply(message);
        }
        String value = initialValue;
        while (true) {
            Object answer = JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon,
                    null, value);
            if (answer == null) {
                return null;
            }
            value = answer.toString();
            if (validator == null || (validator.checkInput(value) && validator.canClose(value))) {
                return value;
            }
            String error = validator instanceof InputValidatorEx ex ? ex.getErrorText(value) : null;
            JOptionPane.showMessageDialog(null, error != null ? error : "Invalid value", title,
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
