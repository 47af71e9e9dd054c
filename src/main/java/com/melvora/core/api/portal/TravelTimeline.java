/*
 * Tracks one travel presentation at a time. accept takes begin, arrive and cancel events, advance
 * moves the clocks and decides when the overlay leaves, and the read methods derive fade and
 * camera values from that state. A begin resets the run; later phases must carry its event id and
 * are refused once the exit has started.
 */
package com.melvora.core.api.portal;

import java.util.LinkedHashSet;
import java.util.Set;

/** Presentation-only sequencer; it never owns the already-scheduled teleport. */
public final class TravelTimeline {
	private TravelPresentation start;
	private TravelPresentation arrival;
	private final Set<String> seen = new LinkedHashSet<>();
	private double age;
	/**
	 * -1 means still running; from 0 it counts exit time.
	 */
	private double exitAge = -1;
	private boolean failed;
	private boolean arrivalCue;
	private double serverAge;
	private String message = "Viagem interrompida";

	public boolean accept(TravelPresentation event) {
		if (event.phase().equals("begin")) {
			// A repeated begin id is refused; past 256 ids, the oldest is forgotten.
			if (!seen.add(event.eventId())) return false;
			while (seen.size() > 256) seen.remove(seen.iterator().next());
			start = event;
			arrival = null;
			age = 0;
			serverAge = 0;
			exitAge = -1;
			arrivalCue = false;
			failed = false;
			return true;
		}
		if (start == null || !start.eventId().equals(event.eventId()) || exitAge >= 0) return false;
		if (event.phase().equals("cancel")) {
			failed = true;
			message = event.message();
			exitAge = 0;
			return true;
		}
		// Only the first arrive is kept.
		if (arrival != null) return false;
		arrival = event;
		return true;
	}

	public void advance(double seconds, boolean vanillaTeleported) {
		advance(seconds, vanillaTeleported, 1);
	}

	public void advance(double seconds, boolean vanillaTeleported, double serverRate) {
		if (start == null || !Double.isFinite(seconds) || seconds < 0) return;
		age += seconds;
		// The timeout clock runs at a rate of min(1, serverRate), so it counts server time. A rate
		// of 0 or an invalid value counts at full rate.
		serverAge += seconds * (Double.isFinite(serverRate) && serverRate > 0 ? Math.min(1, serverRate) : 1);
		if (exitAge >= 0) {
			exitAge += seconds;
			// A failed trip stays 2.0 seconds so its message can fade; a successful one leaves
			// after .4.
			if (exitAge >= (failed ? 2.0 : .4)) start = null;
			return;
		}
		// Arrival needs the arrive event, vanillaTeleported true and at least .55 of display;
		// otherwise 8 seconds of server-rate time end it as a timeout.
		if (arrival != null && vanillaTeleported && age >= .55) {
			exitAge = 0;
			arrivalCue = true;
		} else if (serverAge >= 8) {
			exitAge = 0;
			failed = true;
			message = "Tempo de viagem esgotado.";
		}
	}

	/**
	 * Returns true once per arrival, then resets.
	 */
	public boolean takeArrivalCue() {
		boolean value = arrivalCue;
		arrivalCue = false;
		return value;
	}
	public void clear() {
		arrival = null;
		start = null;
		seen.clear();
		arrivalCue = false;
	}
	public boolean active() {
		return start != null;
	}

	public TravelPresentation start() {
		return start;
	}

	public TravelPresentation arrival() {
		return arrival;
	}

	public double age() {
		return age;
	}

	public boolean failed() {
		return failed;
	}

	public String message() {
		return message;
	}
	public double messageOpacity() {
		// The failure message stays fully visible until exit time 1.4, then fades over .6.
		return failed ? 1 - PresentationMotion.ease((exitAge - 1.4) / .6) : opacity();
	}

	public double opacity() {
		return start == null ? 0
				: PresentationMotion.ease(age / .18) * (exitAge < 0 ? 1 : 1 - PresentationMotion.ease(exitAge / .4));
	}
	/**
	 * Rises and falls as a sine over ages .18 to .78, peaking at .48 with the full fov scaled by
	 * opacity and movement.
	 */
	public double kick() {
		return start == null || start.reducedMotion() ? 0
				: start.fov() * Math.sin(Math.PI * Math.max(0, Math.min(1, (age - .18) / .6)))
				* opacity() * start.media().motionStyle().movement();
	}
}
