/*
 * Registers a server routine that multiplies two numbers, then connects a persister to a host,
 * imports the Trade schema, stores three trades in one call, queries the ACME ones back and calls
 * the routine. A second persister connects without host or port and reads trades by id, counting
 * up from 1.
 */
import com.selberix.server.XepServer;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.EventQuery;

/**
 * Stores a few trades remotely, queries them back, calls a server routine, then reads the trades locally.
 */
public class Example {

  /** One trade, stored as one object. */
  public static class Trade {
    String symbol;
    int quantity;
    double price;

    /**
     * Reading a trade back calls this no-arg constructor through reflection, then sets each field.
     */
    Trade() {
    }

    Trade(String symbol, int quantity, double price) {
      this.symbol = symbol;
      this.quantity = quantity;
      this.price = price;
    }

    public String toString() {
      return symbol + " " + quantity + " @ " + price;
    }
  }

  public static void main(String[] args) {
    // The host's part: a server routine, Total^Trades, that the library calls below.
    XepServer.register("Trades", "Total", new XepServer.Routine() {
      public Object call(Object[] a) {
        // Called with 6 and 7 below, this returns 42.
        return ((Number) a[0]).intValue() * ((Number) a[1]).intValue();
      }
    });

    EventPersister persister = new EventPersister();
    persister.setClassLoader(Example.class.getClassLoader());
    persister.connect("localhost", 1972, "USER", "_SYSTEM", "SYS");
    // getEvent fails unless the class has been imported, so the schema import must come first.
    persister.importSchema(Trade.class.getName());
    Event event = persister.getEvent(Trade.class.getName());
    event.store(new Trade[] {new Trade("ACME", 100, 12.5), new Trade("INIT", 20, 3.25), new Trade("ACME", 7, 12.75)});
    EventQuery<Trade> query = event.createQuery("SELECT * FROM Example.Trade WHERE symbol = ?");
    query.setParameter(1, "ACME");
    query.execute();
    for (Trade trade : query.getAll()) System.out.println("stored: " + trade);
    query.close();
    System.out.println("Total^Trades(6, 7) = " + persister.callFunction("Total", "Trades", 6, 7));
    event.close();
    persister.close();

    EventPersister local = new EventPersister();
    local.setClassLoader(Example.class.getClassLoader());
    local.connect("USER", "_SYSTEM", "SYS");
    Event localEvent = local.getEvent(Trade.class.getName());
    Object trade;
    // Ids 1, 2, 3 and so on are read until getObject returns null, so the first missing id ends
    // the listing.
    for (long id = 1; (trade = localEvent.getObject(id)) != null; id++) System.out.println("read locally: " + trade);
    localEvent.close();
    local.close();
  }
}
