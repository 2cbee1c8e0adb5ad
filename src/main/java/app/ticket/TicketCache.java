/*
 * Keeps tickets in one static list that every caller shares. Only getTicketCount and initTickets
 * create that list, and initTickets replaces it with an empty one; the other methods use whatever
 * list is already set.
 */
package app.ticket;

import app.model.ticket.Ticket;

import java.util.ArrayList;
import java.util.List;

public class TicketCache {
    public static List<Ticket> tickets;

    public static Ticket getTicket(int position) {
        return tickets.get(position);
    }

    /**
     * Linear scan by ticket number that returns the first match, or null when no ticket matches.
     */
    public static Ticket findTicket(String number) {
        for (Ticket ticket : tickets) {
            if (ticket.getNumber().equals(number)) {
                return ticket;
            }
        }
        return null;
    }

    public static void clearTickets() {
        tickets.clear();
    }

    public static void addTicket(Ticket ticket) {
        tickets.add(ticket);
    }

    public static int getTicketCount() {
        if (tickets == null) {
            initTickets();
        }
        return tickets.size();
    }

    public static void initTickets() {
        tickets = new ArrayList<>();
    }
}
