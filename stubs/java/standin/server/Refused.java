// Part of the stand-in server (see StandInServer): thrown by a handler, or by what it asks of the
// Request (e.g. the user of a call without a valid token), to answer with the refusal instead.
package standin.server;

public final class Refused extends RuntimeException {
    private static final long serialVersionUID = 1L;

    final Answer answer;

    public Refused(Answer answer) {
        super(null, null, false, false);
        this.answer = answer;
    }
}
