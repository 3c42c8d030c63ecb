/*
 * Bundles a command code, its hex command text and a timeout, and hands them to a
 * CommunicationManager to run.
 */
package vellerel;

import api.CommandListener;
import types.CommandCode;

public class Command {

	private final CommandCode code;
	private final String commandString;
	private final int timeoutMillis;

	public Command(CommandCode code, String commandString, int timeoutSeconds) {
		this.code = code;
		this.commandString = commandString;
		// Seconds become milliseconds here, e.g. 5 becomes 5000; inputs above 2147483 seconds
		// overflow int.
		this.timeoutMillis = timeoutSeconds * 1000;
	}

	public void send(CommunicationManager communicationManager, CommandListener commandListener){
		communicationManager.execute(code, this.commandString, this.timeoutMillis, commandListener);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (Command.class != o.getClass()) return false;
		Command c = (Command)o;
		// Only the code decides equality, so two commands with different text or timeouts compare
		// equal.
		return (code == c.code);
	}

	@Override
	public String toString() {
		return this.code.toString();
	}

}
