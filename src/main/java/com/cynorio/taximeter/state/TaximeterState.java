/*
 * Captures the taximeter's status and all of its statements as a MessagePack message for storing,
 * and rebuilds a meter from it. The constructor copies the statements while holding the meter's
 * monitor. initTaximeter restores the status and the statements against the current order, then
 * sets the meter's current statement, tariff and zone from the last statement whose tariff still
 * exists.
 */
package com.cynorio.taximeter.state;

import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Statement;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterCalcMethod;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TaximeterState {
    @Index(0) public int status;
    @Index(1) public List<StatementState> statementStates = new ArrayList<>();

    public TaximeterState() {}

    public TaximeterState(Taximeter taximeter) {
        this.status = taximeter.getStatus();
        // The lock on the taximeter keeps its statement list from changing while it is copied, as
        // long as writers use the same monitor.
        synchronized (taximeter) {
            for (Statement statement: taximeter.getStatements()) {
                statementStates.add(new StatementState(statement));
            }
        }
    }

    public byte[] serialize() {
        byte[] states = null;
        try {
            MessagePack packer = new MessagePack();
            // Any failure while packing is printed and swallowed, and null is returned instead of
            // bytes.
            states = packer.write(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return states;
    }

    public Taximeter initTaximeter(Taximeter taximeter) {
        Order order = Order.getCurrentOrder();
        taximeter.setStatus(this.status);
        Tariff tariff = null;
        TariffZone tariffZone = null;
        Statement currentStatement = null;

        List<Statement> statements = new ArrayList<>();
        for (StatementState statementState: this.statementStates) {
            Statement statement = statementState.createStatement(order);
            // A statement whose tariff no longer resolves is dropped, and it cannot become the
            // current statement. The last surviving statement sets the tariff, zone and current
            // statement.
            if (statement.getTariff() != null) {
                tariff = statement.getTariff();
                statements.add(statement);
                currentStatement = statement;
                tariffZone = statement.getTariffZone();
            }
        }

        taximeter.setStatements(statements);

        // The restored tariff and zone are adapted to the current order's calc method before the
        // meter gets them, as they are when the meter starts live.
        tariff = TaximeterCalcMethod.adaptTariff(tariff, order);
        tariffZone = TaximeterCalcMethod.adaptTariffZone(tariffZone, order);

        taximeter.setCurrentStatement(currentStatement);
        taximeter.setTariffAndZone(tariff, tariffZone);

        return taximeter;
    }
}
