// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

/** One update or performing of an action: where (place), with which data and which presentation. */
public class AnActionEvent {
    private final InputEvent inputEvent;
    private final DataContext dataContext;
    private final String place;
    private final Presentation presentation;

    public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
                         ActionManager actionManager, int modifiers) {
        this.inputEvent = inputEvent;
        this.dataContext = dataContext;
        this.place = place;
        this.presentation = presentation;
    }

    /** An event for the action with a copy of its template presentation. */
    public static AnActionEvent createFromAnAction(AnAction action, InputEvent inputEvent, String place, DataContext dataContext) {
        return new AnActionEvent(inputEvent, dataContext, place, action.getTemplatePresentation().clone(),
                ActionManager.getInstance(), inputEvent == null ? 0 : inputEvent.getModifiersEx());
    }

    public Project getProject() {
        return dataContext.getData(CommonDataKeys.PROJECT);
    }

    public <T> T getData(DataKey<T> key) {
        return dataContext.getData(key);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public String getPlace() {
        return place;
    }

    public InputEvent getInputEvent() {
        return inputEvent;
    }
}
