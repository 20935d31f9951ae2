// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import kotlin.Unit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A dialog. init() builds its content (createCenterPanel); the window itself is created only by show(), so a dialog
 * can be built and its actions run without a display. A center panel that is a DialogPanel is validated on OK and
 * applied by doOKAction().
 */
public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    /** Test hook, as Messages.testDialog: when set, show() opens no window and clicks the button it names (null: none). */
    public static java.util.function.Function<DialogWrapper, String> testDialog;

    private final Disposable disposable = Disposer.newDisposable();
    private final Action okAction = new OkAction();
    private final Action cancelAction = new CancelAction();
    private final List<DialogPanel> dialogPanels = new ArrayList<>();
    private final JLabel errorLabel = new JLabel(" ");
    private JComponent centerPanel;
    private String title = "";
    private boolean modal = true;
    private JDialog dialog;
    private boolean closed;
    private int exitCode = CANCEL_EXIT_CODE;

    protected DialogWrapper(Project project) {
        errorLabel.setForeground(Color.RED);
    }

    protected abstract JComponent createCenterPanel();

    protected void init() {
        centerPanel = createCenterPanel();
        if (centerPanel instanceof DialogPanel panel) {
            dialogPanels.add(panel);
            panel.registerValidators(disposable, errors -> {
                showErrors(errors.values());
                // No errors enable OK again; errors leave it clickable, so OK validates anew (as the platform's
                // validation tracking after a refused OK does)
                if (errors.isEmpty()) {
                    setOKActionEnabled(true);
                }
                return Unit.INSTANCE;
            });
        }
    }

    protected Action[] createActions() {
        return new Action[]{getOKAction(), getCancelAction()};
    }

    protected Action getOKAction() {
        return okAction;
    }

    protected Action getCancelAction() {
        return cancelAction;
    }

    /** The validation messages of the center panel; OK goes ahead only when there are none. */
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = new ArrayList<>();
        for (DialogPanel panel : dialogPanels) {
            result.addAll(panel.validateAll());
        }
        return result;
    }

    /** Applies the center panel to its bindings and closes with OK, when the OK action is enabled. */
    protected void doOKAction() {
        if (okAction.isEnabled()) {
            for (DialogPanel panel : dialogPanels) {
                panel.apply();
            }
            close(OK_EXIT_CODE);
        }
    }

    public void doCancelAction() {
        if (cancelAction.isEnabled()) {
            close(CANCEL_EXIT_CODE);
        }
    }

    /** Runs the OK button's action: validation first, then doOKAction(). */
    public void clickDefaultButton() {
        okAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
    }

    public void close(int exitCode) {
        if (closed) {
            return;
        }
        closed = true;
        this.exitCode = exitCode;
        if (dialog != null) {
            dialog.dispose();
        }
        Disposer.dispose(disposable);
    }

    public int getExitCode() {
        return exitCode;
    }

    public Disposable getDisposable() {
        return disposable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void setOKButtonText(String text) {
        okAction.putValue(Action.NAME, text);
    }

    public void setOKActionEnabled(boolean enabled) {
        okAction.setEnabled(enabled);
    }

    public boolean isOKActionEnabled() {
        return okAction.isEnabled();
    }

    /** Opens the window: the center panel above the action buttons. A modal dialog returns when it is closed. */
    public void show() {
        if (closed) {
            return;
        }
        if (testDialog != null) {
            String button = testDialog.apply(this);
            for (Action action : createActions()) {
                if (action != null && button != null && button.equals(action.getValue(Action.NAME))) {
                    action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, button));
                }
            }
            return;
        }
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        dialog = new JDialog(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancelAction();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : createActions()) {
            if (action != null) {
                JButton button = new JButton(action);
                buttons.add(button);
                if (action == okAction) {
                    dialog.getRootPane().setDefaultButton(button);
                }
            }
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(errorLabel, BorderLayout.WEST);
        south.add(buttons, BorderLayout.EAST);
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        if (centerPanel != null) {
            content.add(centerPanel, BorderLayout.CENTER);
        }
        content.add(south, BorderLayout.SOUTH);
        content.registerKeyboardAction(e -> doCancelAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    private void showErrors(Collection<ValidationInfo> errors) {
        errorLabel.setText(errors.isEmpty() ? " " : errors.iterator().next().message);
    }

    /** A dialog button's action; it does nothing once the dialog is closed. */
    protected abstract class DialogWrapperAction extends AbstractAction {
        protected DialogWrapperAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!closed) {
                doAction(e);
            }
        }

        protected abstract void doAction(ActionEvent e);
    }

    private final class OkAction extends DialogWrapperAction {
        OkAction() {
            super("OK");
        }

        @Override
        protected void doAction(ActionEvent e) {
            List<ValidationInfo> errors = doValidateAll();
            if (!errors.isEmpty()) {
                showErrors(errors);
                return;
            }
            doOKAction();
        }
    }

    private final class CancelAction extends DialogWrapperAction {
        CancelAction() {
            super("Cancel");
        }

        @Override
        protected void doAction(ActionEvent e) {
            doCancelAction();
        }
    }
}
