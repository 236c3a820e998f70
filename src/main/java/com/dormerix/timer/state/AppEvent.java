package com.dormerix.timer.state;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UITimerDiagnostic;

/**
 * A change to the event's data, published on GlobalState's eventBus.
 */
public class AppEvent {
    public enum AppEventType {
        AddRunResult,
        EditRunResult,
        NewTimerDiagnostic
    }

    public final AppEventType type;
    public final UIRunResult uiRunResult;
    public final UITimerDiagnostic timerDiagnostic;
    /** Why the run was edited; null for other events. */
    public final String reason;

    public AppEvent(AppEventType type, UIRunResult uiRunResult, UITimerDiagnostic timerDiagnostic, String reason) {
        this.type = type;
        this.uiRunResult = uiRunResult;
        this.timerDiagnostic = timerDiagnostic;
        this.reason = reason;
    }

    public static void addRunResult(UIRunResult rr) {
        GlobalState.getInstance().eventBus.publish(new AppEvent(AppEventType.AddRunResult, rr, null, null));
    }

    public static void editRunResult(EventState state, UIRunResult rr, String reason) {
        GlobalState.getInstance().eventBus.publish(new AppEvent(AppEventType.EditRunResult, rr, null, reason));
    }

    /**
     * Keeps the diagnostic on the event state, then publishes it.
     */
    public static void newTimerDiagnostic(EventState state, UITimerDiagnostic diag) {
        state.timerDiagnostics.add(diag);
        GlobalState.getInstance().eventBus.publish(new AppEvent(AppEventType.NewTimerDiagnostic, null, diag, null));
    }
}
