package com.dormerix.timer.auto_timing;

import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UITimerDiagnostic;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ConnectingTimerDialog;
import com.dormerix.timing_core.dto.SplitType;
import com.dormerix.timing_core.lib.TimeFormat;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javafx.application.Platform;

public class TimingManager {
	
	private static final int DEBOUNCE_MS = 100;
	private static final long SPLIT_DEBOUNCE_MS = 5000L;
	private static final long SANITY_MAX_RUN_MS = 6L * 60 * 60 * 1000; // 6 hours
	
	private final EventState eventState;
	
	private final List<TimesTable> timesTables = new ArrayList<>(1);
	
	private long lastAutoStartTimeWhenMS;
	private long lastAutoFinishTimeWhenMS;
	
	/**
	 * Starts at -1, so the first finish can never match it.
	 */
	private long lastFinishEventWhenMs = -1L;
		// device time of the last FINISH pulse - the when-based debounce only applies when it is > 0
	
	private final Deque<HeldStart> pendingStarts = new ArrayDeque<>();
		// gated starts waiting for a car to be queued
	
	private final Callback<AppEvent> carQueuedCB = this::handleAppEvent;
	
	// Multi-split: each loop line carries its own splitId; a car "is due" at a line only if it hasn't
	// crossed that particular line yet this run. Keyed by object identity, not by equals/hashCode.
	private final Map<UIRunResult, Map<String, Integer>> splitCrossings = new IdentityHashMap<>();
	/**
	 * Device time of the last accepted crossing per splitId; lines absent from the map are never
	 * debounced.
	 */
	private final Map<String, Long> lastSplitWhenByLine = new HashMap<>();
	
	private UIRunResult lastAutoTimeResult; // supports undo / ignore submit
	
	private AutoTimingConfig lastTimingConfig;
	
	private boolean isTimingConnected;
	private ConnectingTimerDialog connectingDialog; // non-null only when a config existed at construction
	
	private final Callback<Boolean> setAutoTimingStatusCB = this::setAutoTimingStatus;
	private final Callback<TimingEvent> handleNewAutoTimeCB = this::handleNewAutoTimeEvent;
	private final Callback<Void> ignoreLastTimeCommandCB = this::handleIgnoreLastTimeCommand;

	private final Callback<TimingCommand> handleCommandCB = this::handleCommandCB;
	private final Callback<TimingStats> statsCB = this::handleStatsCB;
	private final Callback<String> timingMessageCB = this::setMessage;
	private final Callback<String> rawMessageCB = this::handleRawMessage;
	private final Callback<TimerDiagnostic> diagnosticCB = this::handleDiagnostic;

	private final BaseStationDisplayFeed baseStationDisplayFeed;
		// outbound display feed to the base station

	private final Callback<Boolean> baseStationDisplayCB = this::handleBaseStationDisplay;

	private final LinkedList<TimingEvent> startEvents = new LinkedList<TimingEvent>();
	private final LinkedList<TimingEvent> finishEvents = new LinkedList<TimingEvent>();
	
	private long lastManualStartTime = 0; // Track last manual start time for debouncing
	private long lastManualFinishTime = 0; // Track last manual finish time for debouncing
	private long lastManualSplitTime = 0; // Track last manual split time for debouncing
	
	public TimingManager(EventState eventState) {
		this.eventState = eventState;
		this.baseStationDisplayFeed = new BaseStationDisplayFeed(eventState);
		AutoTimingConfig config = GlobalState.getInstance().autoTimingConfig;
		if (config != null) {
			// a config already exists: connect now and show the connecting dialog
			this.connectingDialog = new ConnectingTimerDialog();
			// The dialog is created before handleConfigChange so that the connection status
			// reaches it.
			handleConfigChange(config);
		} else {
			setAutoTimingStatus(false);
		}
		GlobalState.getInstance().timingConfigEventBus.subscribe(this::handleConfigChange);
		GlobalState.getInstance().eventBus.subscribe(carQueuedCB);
	}
	
	private void handleAppEvent(AppEvent event) {
		if (event.type == AppEvent.AppEventType.AddRunResult) {
			UIRunResult rr = event.uiRunResult;
			if (rr != null) {
				// Held starts are handed out only once the added auto-timed run is actually in the
				// event's run list.
				if (!pendingStarts.isEmpty() && rr.isAutoTiming() && eventState.runResults.contains(rr)) {
					assignHeldStartsToQueuedCars();
				}
			}
		}
	}
	
	public void addTable(TimesTable table) {
		timesTables.add(table);
		// Sync the configuration status to the new table immediately
		table.setAutoTimingStatus(isTimingConnected);
	}
	
	public void removeTable(TimesTable table) {
		timesTables.remove(table);
	}
	
	private void setAutoTimingStatus(boolean isTimingConnected) {
		this.isTimingConnected = isTimingConnected;
		if (connectingDialog != null) {
			connectingDialog.onStatus(isTimingConnected);
		}
		for (TimesTable timesTable : timesTables) {
			timesTable.setAutoTimingStatus(isTimingConnected);
		}
	}
	
	private void setMessage(String message) {
		for (TimesTable timesTable : timesTables) {
			timesTable.setMessage(message);
		}
	}
	
	private void reRenderResult(UIRunResult rr) {
		for (TimesTable timesTable : timesTables) {
			timesTable.reRenderResult(rr);
		}
	}
	
	public void scrollTo(UIRunResult runResult) {
		// only tables with auto-scroll enabled follow
		for (TimesTable timesTable : timesTables) {
			if (timesTable.enableAutoScroll) {
				timesTable.scrollTo(runResult);
			}
		}
	}
	
	public void scrollToBottom() {
		for (TimesTable timesTable : timesTables) {
			timesTable.scrollBottom();
		}
	}
	
	public void refresh() {
		for (TimesTable timesTable : timesTables) {
			timesTable.refresh();
		}
	}
	
	int carsStartedCount() {
		// Cars on course (used by label on Timing UI) - held gate starts waiting for a queued car count too
		int carsStartedCount = pendingStarts.size();
		for (UIRunResult rr : eventState.runResults) {
			if (Objects.equals(rr.getState(), "S") && rr.getDurationMs() == null) {
				carsStartedCount++;
			}
		}
		return carsStartedCount;
	}
	
	private void updateCarCountOnCourse() {
		TimingStats stats = new TimingStats(carsStartedCount());
		for (TimesTable timesTable : timesTables) {
			timesTable.updateCarCountOnCourse();
			timesTable.setTimingStats(stats);
		}
		baseStationDisplayFeed.sendSnapshot();
	}

	/**
	 * Raw-time log: one record per timing event received from the hardware, with what was done
	 * with it. See EventState.writeRawTimeEventLog.
	 */
	private void logRawTimeEvent(TimingEvent evt, RawTimeEventDisposition disposition, UIRunResult appliedTo) {
		eventState.writeRawTimeEventLog(new RawTimeEventRecord(eventState, evt, disposition, appliedTo));
	}

	/**
	 * A timer health report reached us. Written to the raw-time log and published as a timer
	 * diagnostic. Never touches the pulse path.
	 */
	private void handleDiagnostic(TimerDiagnostic diag) {
		if (eventState.eventId <= 0) {
			// No event loaded yet, so there is nowhere to record the report; log it and move on.
			Logger.log("TimingManager", "Dropping timer report received before an event was loaded: " + diag.raw);
			return;
		}
		eventState.writeRawTimeEventLog(RawTimeEventRecord.forDiagnostic(diag));
		AppEvent.newTimerDiagnostic(eventState, new UITimerDiagnostic(eventState.eventId, Dates.formatForServer(LocalDateTime.now()), diag));
	}
	
	private void handleNewAutoTimeEvent(TimingEvent evt) {
		
		if (evt.type == TimingEvent.TimingEventType.DIAG) {
			// a health report is never treated as a beam pulse
			Logger.log("TimingManager", "Ignoring DIAG on the pulse path - health reports are not pulses.");
			return;
		}
		
		if (evt.eventId != null && !evt.eventId.equals(eventState.eventId)) {
			// ignore times from other events
			Logger.log("TimingManager", String.format("Ignoring event from %s as current event is %s.", evt.eventId, eventState.eventId));
			logRawTimeEvent(evt, RawTimeEventDisposition.WRONG_EVENT, null);
			return;
		}
		
		eventState.addRecentTimingEvent(evt);
		
		long now = System.currentTimeMillis();
		
		if (evt.type == TimingEvent.TimingEventType.FINISH) {
			long elapsedMS = now - lastAutoFinishTimeWhenMS;
			// A finish is dropped only when it has a device time, repeats the previous finish's
			// device time exactly, and arrives under DEBOUNCE_MS of host time after it. A new
			// device time always passes, however soon it arrives.
			if (evt.whenMs > 0 && lastFinishEventWhenMs == evt.whenMs && elapsedMS < DEBOUNCE_MS) {
				Logger.log("TimingManager", String.format("Duplicate finish at %s in %sms!!!", evt.whenMs, elapsedMS));
				logRawTimeEvent(evt, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null);
				return;
			}
			lastFinishEventWhenMs = evt.whenMs;
			lastAutoFinishTimeWhenMS = now;
			
			UIRunResult next = null;
			Map<String, UIRunResult> runsByEntryIdWithReruns = null;
			
			for (UIRunResult rr : eventState.runResults) {
				if (rr.isAutoTiming()) {
					// Runs that already have a duration are skipped. A queued run with no applied
					// start is also skipped when the timer gave no duration and no start is held,
					// since there would be nothing to time it from. Among the rest, the lowest
					// queue order wins, and a null queue order on either side never rules a run
					// out.
					if (rr.getDurationMs() != null
					|| (evt.ms == null && Objects.equals(rr.getState(), "Q") && rr.autoStartMs == 0 && pendingStarts.isEmpty())
					|| next != null
						&& next.getQueueOrder() != null && rr.getQueueOrder() != null
						&& next.getQueueOrder() <= rr.getQueueOrder()
						) {
						continue;	// we've already got a result or this one isn't eligible
					}
					next = rr;
				}
				// else we're only interested in runs that still have re-runs left
				else if (rr.getPendingReRuns() > 0 && rr.isScorable() && rr.getEntryId() != null && rr.getRunNumber() != null) {
					if (runsByEntryIdWithReruns == null) {
						runsByEntryIdWithReruns = new HashMap<>();
					}
					// for each entry ID, the highest-numbered run that has re-runs left
					UIRunResult prev = runsByEntryIdWithReruns.get(rr.getEntryId().id);
					if (prev == null || rr.getRunNumber() > prev.getRunNumber()) {
						runsByEntryIdWithReruns.put(rr.getEntryId().id, rr);
					}
				}
			}
			
			if (next != null) {
				int elapsedMs;
				if (evt.ms != null) { // the timer supplied its own duration - adopt it
					elapsedMs = evt.ms;
				}
				else if (next.autoStartMs > 0) { // a start was already applied to this car
					elapsedMs = computeElapsed(next, evt.whenMs);
				}
				else if (!pendingStarts.isEmpty()) { // a held start was waiting for a car
					HeldStart first = pendingStarts.pollFirst();
					applyStart(next, first);
					long ms = evt.whenMs - first.whenMs;
					// SANITY_MAX_RUN_MS is 21,600,000 ms. For example, a start at 1,000,000 and a
					// finish at 1,062,000 give 62,000 ms, while a finish at 990,000 gives 0.
					elapsedMs = (ms >= 0 && ms < SANITY_MAX_RUN_MS) ? (int)ms : 0; // negative or absurd elapsed is treated as a desync
				}
				else { // no start reference: use the live elapsed
					long liveMS = next.getLiveElapsedMS();
					elapsedMs = liveMS >= 0 ? (int)liveMS : 0;
				}

				// the min-time check applies only to times computed here, not to timer-supplied durations
				Integer minTime = lastTimingConfig != null ? lastTimingConfig.minTimeMS : null;
				// A rejected time leaves the car unfinished and on course, and the raw log files
				// it under DEBOUNCED_DUPLICATE.
				if (evt.ms == null && minTime != null && elapsedMs < minTime) {
					setMessage(String.format("Time %s ignored - below configured min time.", // TODO i18n
						TimeFormat.toSeconds(elapsedMs)));
					logRawTimeEvent(evt, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null);
					return;
				}
				
				next.setDuration(elapsedMs);
				sendTimeToDisplays(elapsedMs, "FINISH");
				next.setState("C");
				next.setQueueOrder(null);
				next.isPendingCommit = false;
				
				if (next.getWhen() == null) {
					next.setWhen(Dates.formatForServer(LocalDateTime.now()));
				}
				
				// will this set a new re-run for that entry?
				UIRunResult prevAutoTimeForEntry = runsByEntryIdWithReruns != null && next.getEntryId() != null
						? runsByEntryIdWithReruns.get(next.getEntryId().id)
						: null;
				// runsByEntryIdWithReruns was built before this run was given its duration, so it
				// holds only the entry's older, non-auto-timed runs.
				UIRunResult.shiftPendingReRunOnNewRun(eventState, next, prevAutoTimeForEntry);
				
				AppEvent.editRunResult(eventState, next, "got finish");
				
				evt.appliedToRunResult = next;
				logRawTimeEvent(evt, RawTimeEventDisposition.APPLIED_AS_FINISH, next);
				
				finishEvents.add(evt);
				
				final UIRunResult finalNext = next;
				// The finished car is re-rendered once below, so the renumbering callback skips
				// it.
				recalculateQueuedCounts(other -> {
					if (other != finalNext) {
						reRenderResult(other);
					}
				});
				
				reRenderResult(next);
				scrollTo(next);
				
				lastAutoTimeResult = next;
				setMessage("");
				
				baseStationDisplayFeed.recordFinish(next);
				updateCarCountOnCourse();
			}
			else {
				// The oldest held start is used up with no car to pair it with. The message shows
				// the finish's device time minus that start's device time, clamped at 0.
				if (!pendingStarts.isEmpty()) { // a held start with no car to pair it with
					long heldStartWhenMs = pendingStarts.pollFirst().whenMs;
					int cantFindElapsed = (int)Math.max(0, evt.whenMs - heldStartWhenMs);
					setMessage(String.format("No pending car for time %ss. Ignored.", TimeFormat.toSeconds(cantFindElapsed))); // TODO i18n
					updateCarCountOnCourse();
				}
				else {
					setMessage("No pending car for finish. Ignored."); // TODO i18n
				}
				logRawTimeEvent(evt, RawTimeEventDisposition.IGNORED_NO_CAR, null);
			}
		}
		else if (evt.type == TimingEvent.TimingEventType.SPLIT) {
			handleSplitEvent(evt);
		}
		else { // start
			
			// This debounce uses only the host clock. lastAutoStartTimeWhenMS starts at 0, so the
			// first start always passes.
			long elapsed = now - lastAutoStartTimeWhenMS;
			if (elapsed < DEBOUNCE_MS) {
				Logger.log("TimingManager", String.format("Debounced start time %s in %sms!!!", evt.ms, elapsed));
				logRawTimeEvent(evt, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null);
				return;
			}
			
			lastAutoStartTimeWhenMS = now;
			
			// The start is held first and then offered to queued cars in FIFO order, so an older
			// held start is always paired before this one.
			HeldStart hs = new HeldStart(evt, now);
			pendingStarts.addLast(hs);
			assignHeldStartsToQueuedCars();
			
			// Held starts are handed out oldest first. If this one was paired, the deque is now
			// empty, so being last means it is still waiting.
			if (pendingStarts.peekLast() == hs) { // still held
				setMessage("No car queued for start. If you queue the car now it will still get timed on finish."); // TODO i18n
				logRawTimeEvent(evt, RawTimeEventDisposition.IGNORED_NO_CAR, null);
				updateCarCountOnCourse();
			}
		}
	}
	
	/** The queued car to hand the next start: lowest queue order among unstarted, unfinished auto-timed runs. */
	private UIRunResult nextQueuedCar() {
		UIRunResult chosen = null;
		for (UIRunResult rr : eventState.runResults) {
			if (rr.isAutoTiming() && !Objects.equals(rr.getState(), "S") && rr.getDurationMs() == null) {
				// Ties keep the run found first. When either queue order is null, the later run in
				// the list replaces the current choice.
				if (chosen == null
				|| !(chosen.getQueueOrder() != null && rr.getQueueOrder() != null && chosen.getQueueOrder() <= rr.getQueueOrder())) {
					chosen = rr;
				}
			}
		}
		return chosen;
	}
	
	/** Hand held starts to available cars in queue order. */
	private void assignHeldStartsToQueuedCars() {
		// Each applyStart sets state "S", which removes that car from nextQueuedCar, so the loop
		// stops once cars or held starts run out.
		while (!pendingStarts.isEmpty()) {
			UIRunResult target = nextQueuedCar();
			if (target == null) {
				return;
			}
			applyStart(target, pendingStarts.pollFirst());
		}
	}
	
	private void applyStart(UIRunResult rr, HeldStart hs) {
		rr.setState("S");
		rr.autoStartMs = hs.whenMs;
		
		// make sure the run has a t=0 START marker, stamped with the start's arrival time
		List<SplitTimeSchema> splits = (rr.getSplitTimes() != null) ? new ArrayList<>(rr.getSplitTimes()) : new ArrayList<>(1);
		boolean hasStartMarker = false;
		for (SplitTimeSchema s : splits) {
			if (SplitType.isStart(s.getT())) {
				hasStartMarker = true;
				break;
			}
		}
		if (!hasStartMarker) {
			LocalDateTime when = LocalDateTime.ofInstant(Instant.ofEpochMilli(hs.arrivedAtMs), ZoneId.systemDefault());
			// The START marker goes first with ms 0, stamped with the host arrival time, not the
			// device time.
			splits.add(0, new SplitTimeSchema().ms(0).when(Dates.formatForServer(when)).t(SplitType.START.code()));
			rr.setSplitTimes(splits);
		}
		
		AppEvent.editRunResult(eventState, rr, "queued");
		hs.event.appliedToRunResult = rr;
		logRawTimeEvent(hs.event, RawTimeEventDisposition.APPLIED_AS_START, rr);
		startEvents.add(hs.event);
		reRenderResult(rr);
		scrollTo(rr);
		setMessage("");
		updateCarCountOnCourse();
	}
	
	/**
	 * A car has crossed one of its mid-run loop lines. Applied to the on-course car earliest in the
	 * queue that hasn't crossed this particular line yet this run; repeat crossings of a line are
	 * debounced per line.
	 */
	private void handleSplitEvent(final TimingEvent evt) {
		final String splitId = evt.splitId;
		
		// Per-line debounce: a line that already fired < SPLIT_DEBOUNCE_MS ago (device time) is dropped
		long lastLineWhen = lastSplitWhenByLine.getOrDefault(splitId, 0L);
		// The debounce needs both device times to be positive and the new one to be no earlier
		// than the last. For example, after 10,000 a crossing at 13,000 is dropped, one at 16,000
		// is kept, and one at 9,000 is kept.
		if (lastLineWhen > 0L
				&& evt.whenMs > 0L
				&& evt.whenMs - lastLineWhen >= 0L
				&& evt.whenMs - lastLineWhen < SPLIT_DEBOUNCE_MS) {
			Logger.log("TimingManager", "Split " + splitId + " debounced ("
				+ (evt.whenMs - lastLineWhen) + "ms after last crossing)");
			logRawTimeEvent(evt, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null);
			return;
		}
		
		// Find the earliest-queued car on course that is "due" this line (hasn't crossed it yet this run)
		UIRunResult due = null;
		for (UIRunResult rr : eventState.runResults) {
			if (rr.isAutoTiming()
			&& Objects.equals(rr.getState(), "S") && rr.getDurationMs() == null
			&& crossingCount(rr, splitId) <= 0
			&& (due == null || earlierInQueue(rr, due))) {
				due = rr;
			}
		}
		
		if (due == null) { // no car on course to attribute this to
			logRawTimeEvent(evt, RawTimeEventDisposition.IGNORED_NO_CAR, null);
			Logger.log("TimingManager", "Split " + splitId + " ignored - no car due (none on course or all already crossed it)");
			return;
		}
		
		int elapsedMs = computeElapsed(due, evt.whenMs);
		
		List<SplitTimeSchema> splits = due.getSplitTimes() != null ? new ArrayList<>(due.getSplitTimes()) : new ArrayList<>(1);
		splits.add(new SplitTimeSchema().ms(elapsedMs).when(Dates.formatForServer(LocalDateTime.now())).t(SplitType.SPLIT.code()));
		due.setSplitTimes(splits);
		
		// Update per-line debounce + crossing ledger only once a car is resolved
		if (evt.whenMs > 0L) {
			lastSplitWhenByLine.put(splitId, evt.whenMs);
		}
		recordCrossing(due, splitId);
		
		sendTimeToDisplays(elapsedMs, splitId);
		
		Logger.log("TimingManager", "Split " + splitId + " -> car queueOrder=" + due.getQueueOrder()
				+ ", now " + (due.realSplits() != null ? due.realSplits().size() : 0) + " real splits");
		
		AppEvent.editRunResult(eventState, due, "got split");
		
		evt.appliedToRunResult = due;
		logRawTimeEvent(evt, RawTimeEventDisposition.APPLIED_AS_SPLIT, due);
		
		reRenderResult(due);
		baseStationDisplayFeed.sendSnapshot(); // refresh the display snapshot with the new split
	}
	
	/** True if {@code a} currently sits strictly before {@code b} in the auto-timing queue. */
	private static boolean earlierInQueue(UIRunResult a, UIRunResult b) {
		Integer aq = a.getQueueOrder();
		Integer bq = b.getQueueOrder();
		// A car with no queue order is never earlier, so among unqueued cars the first one in the
		// list keeps the slot.
		if (aq == null) {
			return false;
		}
		if (bq == null) {
			return true; // a queued car is ahead of an un-queued one
		}
		return aq < bq;
	}
	
	/** How many times this car has crossed this particular line so far this run. */
	private int crossingCount(UIRunResult rr, String splitId) {
		Map<String, Integer> m = splitCrossings.get(rr);
		if (m == null) {
			return 0;
		}
		Integer n = m.get(splitId);
		return (n == null) ? 0 : n;
	}
	
	private void recordCrossing(UIRunResult rr, String splitId) {
		splitCrossings.computeIfAbsent(rr, k -> new HashMap<>(2)).merge(splitId, 1, Integer::sum);
	}
	
	/**
	 * Elapsed time of a car at a device timestamp: prefer the delta between the device timestamp
	 * and the car's autoStartMs when it agrees with the live elapsed to within 10 s (or, with no
	 * live elapsed, is below SANITY_MAX_RUN_MS); otherwise fall back to the live elapsed, clamped
	 * non-negative.
	 */
	private int computeElapsed(UIRunResult rr, long evtWhenMs) {
		long liveMS = rr.getLiveElapsedMS();
		long start = rr.autoStartMs;
		if (start > 0 && evtWhenMs > 0) {
			long deltaMS = evtWhenMs - start; // delta between the two device timestamps
			// For example, with a start of 1,000,000 and an event at 1,045,000 the delta is
			// 45,000. A live elapsed of 47,500 is within 10 s, so 45,000 is used. A live elapsed
			// of 60,000 is not, so 60,000 is returned instead.
			boolean deltaUsable = deltaMS >= 0
					? (liveMS >= 0 ? Math.abs(deltaMS - liveMS) < 10_000L  // must agree with the live elapsed
							: deltaMS < SANITY_MAX_RUN_MS)                  // no live baseline => just sane
					: false;                                                // negative delta is rejected
			if (deltaUsable) {
				return (int) deltaMS;
			}
			Logger.log("TimingManager", "Device delta " + deltaMS + "ms vs live " + liveMS + "ms rejected (mixed clocks / desync) - using live elapsed");
		}
		// A negative live elapsed comes back as 0.
		return (liveMS >= 0) ? (int) liveMS : 0;
	}
	
	private void sendTimeToDisplays(int timeMS, String label) {
		if (lastTimingConfig != null) {
			TimingInterface iface = lastTimingConfig.getTimingInterface();
			if (iface != null) {
				iface.sendTimeToDisplays(timeMS, label);
			}
		}
	}
	
	public void requestIgnorePrevStart() {
		if (lastTimingConfig == null || lastTimingConfig.getTimingInterface() == null) return;
		TimingInterface iface = lastTimingConfig.getTimingInterface();
		try {
			// LinkedList.getLast throws NoSuchElementException when the list is empty.
			iface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_START, startEvents.getLast()));
		} catch (NoSuchElementException e) {
			// no recorded start events - publish with an empty start event
			iface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_START,
				new TimingEvent(null, null, eventState.eventId, TimingEvent.TimingEventType.START)));
		}
	}

	public void requestIgnorePrevFinish() {
		if (lastTimingConfig == null || lastTimingConfig.getTimingInterface() == null) return;
		try {
			TimingEvent evt = finishEvents.getLast();
			lastTimingConfig.getTimingInterface().commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_FINISH, evt));
		} catch (NoSuchElementException e) {
			// no finish events - nothing to ignore
		}
	}
	
	/**
	 * Tell the hardware to clear all starts, drop all held/recorded start and finish state,
	 * and put every auto-timed run back to queued.
	 */
	public void requestClearAllStarts() {
		if (lastTimingConfig == null) {
			return;
		}
		
		TimingInterface iface = lastTimingConfig.getTimingInterface();
		// The hardware, if any, is told first, and the local start, finish and split state is
		// wiped afterwards.
		if (iface != null) {
			iface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.CLEAR_ALL_STARTS));
		}
		
		startEvents.clear();
		finishEvents.clear();
		pendingStarts.clear();
		splitCrossings.clear();	// no loop lines crossed by anyone
		// Without this, the first car through a line after the clear could be debounced by a
		// crossing from before it.
		lastSplitWhenByLine.clear();	// every line is fresh for the next car through
		
		// put every auto-timed run back to queued
		for (UIRunResult rr : eventState.runResults) {
			if (rr.isAutoTiming()) {
				unstart(rr);
				AppEvent.editRunResult(eventState, rr, "ignore start");
				
				reRenderResult(rr);
			}
		}
		
		updateCarCountOnCourse();
	}
	
	public void requestManualStart() {
		// Publish a MANUAL_START command to the hardware instead of directly modifying local state
		if (lastTimingConfig == null) {
			setMessage("No timing device configured."); // TODO i18n
			return;
		}
		
		// Debounce: ignore clicks that are too close together (e.g., within 50ms)
		long now = System.currentTimeMillis();
		// lastManualStartTime starts at 0, so the first click always passes. The same holds for
		// the finish and split clicks.
		if (now - lastManualStartTime < 50) {
			return;	// Ignore - likely a duplicate click
		}
		lastManualStartTime = now;
		
		boolean carQueued = false;
		// This counts any unstarted, unfinished run, auto-timed or not, and only affects the
		// message shown.
		for (UIRunResult rr : eventState.runResults) {
			if (    !Objects.equals(rr.getState(), "S") &&
				rr.getDurationMs() == null) {
				carQueued = true;
				break;
			}
		}
		
		TimingInterface iface = lastTimingConfig.getTimingInterface();
		if (iface == null) {
			setMessage("Timing interface not available."); // TODO i18n
			return;
		}
		if (iface.commandBus == null) {
			setMessage("Timing command bus not initialized."); // TODO i18n
			return;
		}
		
		try {
			iface.commandBus.publish(new TimingCommand(
				TimingCommand.CommandType.MANUAL_START, 
				new TimingEvent(TimingEvent.createLocalId(), null, eventState.eventId, TimingEvent.TimingEventType.START)));
			if (!carQueued) {
				setMessage("No car queued."); // TODO i18n
			}
		} catch (Exception e) {
			Logger.log("TimingManager", "Failed to trigger manual start: " + e.getMessage());
			e.printStackTrace();
			setMessage("Failed to trigger manual start: " + e.getMessage()); // TODO i18n
		}
	}

	public void requestManualFinish() {
		// Publish a MANUAL_FINISH command to the hardware instead of directly modifying local state
		if (lastTimingConfig == null) {
			setMessage("No timing device configured."); // TODO i18n
			return;
		}
		
		// Debounce: ignore clicks that are too close together (e.g., within 50ms)
		long now = System.currentTimeMillis();
		if (now - lastManualFinishTime < 50) {
			return;	// Ignore - likely a duplicate click
		}
		lastManualFinishTime = now;
		
		TimingInterface iface = lastTimingConfig.getTimingInterface();
		if (iface == null) {
			setMessage("Timing interface not available."); // TODO i18n
			return;
		}
		if (iface.commandBus == null) {
			setMessage("Timing command bus not initialized."); // TODO i18n
			return;
		}
		
		try {
			iface.commandBus.publish(new TimingCommand(
				TimingCommand.CommandType.MANUAL_FINISH, 
				new TimingEvent(TimingEvent.createLocalId(), null, eventState.eventId, TimingEvent.TimingEventType.FINISH)));
		} catch (Exception e) {
			Logger.log("TimingManager", "Failed to trigger manual finish: " + e.getMessage());
			e.printStackTrace();
			setMessage("Failed to trigger manual finish: " + e.getMessage()); // TODO i18n
		}
	}

	/**
	 * Manual split: routes through the hardware command path (a SPLIT_N split event) so it goes
	 * through the same attribution and elapsed handling as a hardware split.
	 */
	public void requestManualSplit(int splitNum) {
		if (lastTimingConfig == null) {
			setMessage("No timing device configured."); // TODO i18n
			return;
		}
		
		// Debounce: ignore clicks that are too close together (within 50ms)
		long now = System.currentTimeMillis();
		if (now - lastManualSplitTime < 50) {
			return;	// Ignore - likely a duplicate click
		}
		lastManualSplitTime = now;
		
		TimingInterface iface = lastTimingConfig.getTimingInterface();
		if (iface == null) {
			setMessage("Timing interface not available."); // TODO i18n
			return;
		}
		if (iface.commandBus == null) {
			setMessage("Timing command bus not initialized."); // TODO i18n
			return;
		}
		
		try {
			iface.commandBus.publish(new TimingCommand(
				TimingCommand.CommandType.MANUAL_SPLIT,
				TimingEvent.createSplit(0, "SPLIT_" + splitNum)));
		} catch (Exception e) {
			Logger.log("TimingManager", "Failed to trigger manual split: " + e.getMessage());
			e.printStackTrace();
			setMessage("Failed to trigger manual split: " + e.getMessage()); // TODO i18n
		}
	}

	private void ignorePrevStart() {
		// A held start is dropped before any applied start is undone, newest first.
		if (!pendingStarts.isEmpty()) {
			pendingStarts.pollLast(); // a held start no car was queued for - just drop it
			setMessage("Ignored unqueued start"); // TODO i18n
			updateCarCountOnCourse();
			return;
		}
		try {
			// removeLast throws on an empty list, which is caught below.
			TimingEvent evt = startEvents.removeLast();
			if (evt != null) {
				UIRunResult rr = evt.appliedToRunResult;
				// The recorded start is removed from the list even when the run is no longer
				// auto-timed.
				if (rr.isAutoTiming()) {
					unstart(rr);
					
					AppEvent.editRunResult(eventState, rr, "ignore start");
					reRenderResult(rr);
					scrollTo(rr);
					
					setMessage("Ignored start"); // TODO i18n
					updateCarCountOnCourse();
				}
				else {
					setMessage("NO-OP - last start has finish"); // TODO i18n
				}
			}
			else {
				setMessage("No more starts to ignore."); // TODO i18n
			}
		} catch (NoSuchElementException e) {
			// no start events - nothing to ignore
		}
	}
	
	private void unstart(UIRunResult rr) {
		rr.setState("Q");
		rr.autoStartMs = 0;		// Clear the timing start reference
		// Dropping the crossing ledger makes the car due again at every loop line.
		splitCrossings.remove(rr);	// its loop lines count as not crossed again
		rr.setSplitTimes(new ArrayList<>());	// Clear any partial split times
		rr.isPendingCommit = true;
	}
	
	/**
	 * Operator action: cancel an in-progress (on-course, unfinished) run. The row is un-started
	 * and moved to the back of the queue. Runs that are not on course are left alone.
	 *
	 * @param target the run to cancel
	 */
	public void requestCancelRun(UIRunResult target) {
		if (target == null || !Objects.equals(target.getState(), "S") || target.getDurationMs() != null) {
			setMessage("Cancel ignored - car is not on course"); // TODO i18n
			return;
		}
		cancelRun(target);
	}
	
	/** Base-station-driven cancel: resolve the display row key to a run on course, then cancel it. */
	private void cancelRunByRowKey(int rowKey) {
		UIRunResult target = baseStationDisplayFeed.resolveRowKey(rowKey);
		if (target == null) {
			setMessage("Cancel ignored - car no longer on course"); // TODO i18n
			Logger.log("TimingManager", "Base station cancel for row key " + rowKey + " ignored - no such car on course");
			baseStationDisplayFeed.sendSnapshot(); // resend the current snapshot to the base station
			return;
		}
		cancelRun(target);
	}
	
	private void cancelRun(UIRunResult target) {
				
		unstart(target);
		// Its start events are removed so a later ignore-previous-start cannot reach a run that is
		// already back in the queue.
		startEvents.removeIf(evt -> evt.appliedToRunResult == target);	// Drop its recorded start events
		
		// Move it to the back of the queue: take one slot past the highest queue order
		// currently in use
		int highest = 0;
		for (UIRunResult rr : eventState.runResults) {
			if (rr.isAutoTiming() && rr.getQueueOrder() != null && rr.getQueueOrder() > highest) {
				highest = rr.getQueueOrder();
			}
		}
		// For example, with queue orders 1, 2 and 3 and the target at 2, the target becomes 4. The
		// renumbering then gives 1, 2, 3 with the target last.
		target.setQueueOrder(highest + 1);
		recalculateQueuedCounts(this::reRenderResult);	// Renumbers the queue + re-renders the affected rows
		AppEvent.editRunResult(eventState, target, "cancelled run");
		
		Logger.log("TimingManager", "Cancelled run queueOrder=" + target.getQueueOrder() + ", moved to back of queue");
		reRenderResult(target);
		scrollTo(target);
		setMessage("Cancelled " + target.toReadable(eventState).trim() + " - moved to back of queue"); // TODO i18n
		updateCarCountOnCourse();
	}

	private void ignorePrevFinish() {
		try {
			// lastAutoTimeResult is left as it is, so the ignore-last-time command still points at
			// this run.
			TimingEvent evt = finishEvents.removeLast();
			if (evt != null) {
				UIRunResult rr = evt.appliedToRunResult;
				rr.setState("S");
				rr.setDuration(null);
				rr.isPendingCommit = true;
				AppEvent.editRunResult(eventState, rr, "ignore prev finish");
				reRenderResult(rr);
				scrollTo(rr);
				setMessage("Ignored finish"); // TODO i18n
				updateCarCountOnCourse();
				recalculateQueuedCounts(this::reRenderResult);
			}
			else {
				setMessage("No more finishes to ignore."); // TODO i18n
			}
		} catch (NoSuchElementException e) {
			// no finish events - nothing to ignore
		}
	}
	
	private void handleIgnoreLastTimeCommand(Void ignored) {
		// lastAutoTimeResult is never cleared here, so a repeated command resets the same run
		// again.
		if (lastAutoTimeResult != null) {
			// The user may have submitted meanwhile, so mark the result as pending commit
			lastAutoTimeResult.setDuration(null);
			lastAutoTimeResult.setState("S");
			lastAutoTimeResult.isPendingCommit = true;
			
			AppEvent.editRunResult(eventState, lastAutoTimeResult, "ignore finish");
			
			reRenderResult(lastAutoTimeResult);
			updateCarCountOnCourse();
			recalculateQueuedCounts(this::reRenderResult);
		}
	}
	
	private void handleCommandCB(final TimingCommand command) {
		switch (command.type) {
			case IGNORE_PREV_START:
				ignorePrevStart();
				break;
			case IGNORE_PREV_FINISH:
				ignorePrevFinish();
				break;
			case CANCEL_RUN:
				if (command.rowKey != null) {
					cancelRunByRowKey(command.rowKey);
				}
				break;
			
			default:
				break;
		}
	}
	
	private void handleStatsCB(TimingStats stats) {
		for (TimesTable t : timesTables) {
			// Stats updates are posted to the JavaFX application thread, unlike the other table
			// updates in this class.
			Platform.runLater(() -> t.setTimingStats(stats));
		}
	}

	private void handleRawMessage(String message) {
		// kept in memory on the event state
		eventState.addRecentTimingMessage(message);
	}

	/** Base station display toggled: resend the display snapshot. */
	private void handleBaseStationDisplay(boolean enabled) {
		baseStationDisplayFeed.sendSnapshot();
	}

	/**
	 * Renumber the queue of auto-timed runs from 1 in their current queue order (unordered runs
	 * first) and clear the queue order of all other runs; the callback is called for each
	 * renumbered run.
	 */
	public void recalculateQueuedCounts(Callback<UIRunResult> otherRunEditedCB) {
		
		List<UIRunResult> autoTimedAndQueued = new ArrayList<>(4);
		
		for (UIRunResult rr : eventState.runResults) {
			if (rr.isAutoTiming()) {
				autoTimedAndQueued.add(rr);
			}
			else {
				// Runs that are not auto-timed always lose their queue order here.
				rr.setQueueOrder(null);
			}
		}
		
		// A null queue order sorts as -1, ahead of every numbered run. The sort is stable, so
		// equal keys keep their list order. For example, orders null, 3, 1 become 1, 3, 2.
		autoTimedAndQueued.sort(Comparator.comparingInt(a -> {
			Integer qo = a.getQueueOrder();
			return qo != null ? qo : -1;
		}));
		
		int queueOrder = 1;
		for (UIRunResult rr : autoTimedAndQueued) {
			rr.setQueueOrder(queueOrder);
			queueOrder++;
			otherRunEditedCB.call(rr);
		}
	}

	public boolean handleConfigChange(AutoTimingConfig config) {
		// config must be non-null because it is dereferenced first.
		TimingInterface newIface = config.getTimingInterface();
		
		// Callbacks are taken off the old interface before being added to the new one. Otherwise,
		// reusing the same interface would deliver every event twice.
		if (lastTimingConfig != null) {
			// always disconnect our callbacks
			TimingInterface prevIface = lastTimingConfig.getTimingInterface();
			if (prevIface != null) {
				
				prevIface.connectionEventBus.unsubscribe(setAutoTimingStatusCB);
				prevIface.messagesEventBus.unsubscribe(timingMessageCB);
				prevIface.timesEventBus.unsubscribe(handleNewAutoTimeCB);
				prevIface.ignoreLastTimeEventBus.unsubscribe(ignoreLastTimeCommandCB);
				prevIface.commandBus.unsubscribe(handleCommandCB);
				prevIface.timingStatsEventBus.unsubscribe(statsCB);
				prevIface.rawMessagesEventBus.unsubscribe(rawMessageCB);
				prevIface.diagnosticsEventBus.unsubscribe(diagnosticCB);
				prevIface.baseStationDisplayEventBus.unsubscribe(baseStationDisplayCB);

				// close the previous interface only if we aren't reusing the same one
				if (prevIface != newIface) {
					prevIface.disconnect();
				}
			}
		}
		
		lastTimingConfig = config;
		
		if (newIface == null) {
			baseStationDisplayFeed.setTimingInterface(null);
			setAutoTimingStatus(false);
			return false;
		}
		
		// Every handler is subscribed before connect, so status and times published while
		// connecting are not missed.
		newIface.connectionEventBus.subscribe(setAutoTimingStatusCB);
		newIface.messagesEventBus.subscribe(timingMessageCB);
		newIface.timesEventBus.subscribe(handleNewAutoTimeCB);
		newIface.ignoreLastTimeEventBus.subscribe(ignoreLastTimeCommandCB);
		newIface.commandBus.subscribe(handleCommandCB);
		newIface.timingStatsEventBus.subscribe(statsCB);
		newIface.rawMessagesEventBus.subscribe(rawMessageCB);
		newIface.diagnosticsEventBus.subscribe(diagnosticCB);
		newIface.baseStationDisplayEventBus.subscribe(baseStationDisplayCB);
		baseStationDisplayFeed.setTimingInterface(newIface);

		// push the configured sign delay (0 when unset) to the base station
		newIface.sendBaseStationCommand("SET_SIGN_DELAY:"
			+ (config.signDelaySeconds != null ? config.signDelaySeconds : 0));

		newIface.connect();
		return true;
	}
	
	public AutoTimingConfig getTimingConfig() {
		return lastTimingConfig;
	}
	
	/** A start held until a car is queued for it, stamped with its arrival moment. */
	private static final class HeldStart {
		final TimingEvent event;
		/**
		 * Device time of the pulse; all elapsed arithmetic subtracts against this, not
		 * arrivedAtMs.
		 */
		final long whenMs;	// the pulse's device time
		final long arrivedAtMs;	// host wall clock at arrival

		HeldStart(TimingEvent event, long arrivedAtMs) {
			this.event = event;
			this.whenMs = event.whenMs;
			this.arrivedAtMs = arrivedAtMs;
		}
	}

}
