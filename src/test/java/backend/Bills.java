package backend;

/** Lets a test have the backend replacement's Billplz bank pay its bills (or answer unpaid again). */
public final class Bills {

    private Bills() {
    }

    public static void answerPaid(boolean paid) {
        Payments.billsPaid = paid;
    }
}
