/*
 * Rebuilds the taximeter from a server snapshot. A packet with no statements is ignored. Otherwise
 * the order's waiting minutes are saved if the order exists locally. Each statement becomes a
 * StatementState that carries its own distance, time and paid amounts plus the running totals of
 * all statements before it. The assembled state keeps the taximeter's current status and is then
 * applied to the taximeter.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.data.TaximeterData;
import com.cynorio.socket.data.TaximeterStatementData;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.state.StatementState;
import com.cynorio.taximeter.state.TaximeterState;

import java.util.ArrayList;
import java.util.List;

public class PullTaximeterStateHandler extends AbstractPacketHandler<TaximeterData> {

    public PullTaximeterStateHandler(App app) {
        super(app, TaximeterData.class);
    }

    @Override
    public void handle(TaximeterData data) {
        if (data.statements == null || data.statements.isEmpty()) {
            return;
        }
        Order order = Order.getOrderById(data.orderId);
        if (order != null) {
            order.waitTime = data.waitingMinutes;
            order.save(false);
        }

        Taximeter taximeter = app.getTaximeter();
        TaximeterState state = new TaximeterState();
        state.status = taximeter.getStatus();
        List<StatementState> statementStates = new ArrayList<>();

        // These are running totals. For statements with distances 3, 2 and 4, the previous
        // distances are 0, 3 and 5, because each sum is taken before the current statement is
        // added.
        double previousDistance = 0;
        double previousPaidDistance = 0;
        int previousTime = 0;
        int previousPaidTime = 0;
        for (TaximeterStatementData statement : data.statements) {
            StatementState statementState = new StatementState();
            statementState.distance = statement.distance;
            statementState.paidDistance = statement.paidDistance;
            statementState.time = statement.time;
            statementState.paidTime = statement.paidTime;
            statementState.tariff = statement.tariff;
            statementState.zone = statement.tariffZone;

            statementState.previousDistance = previousDistance;
            statementState.previousPaidDistance = previousPaidDistance;
            statementState.previousTime = previousTime;
            statementState.previousPaidTime = previousPaidTime;

            statementStates.add(statementState);

            previousDistance += statementState.distance;
            previousPaidDistance += statementState.paidDistance;
            previousTime += statementState.time;
            previousPaidTime += statementState.paidTime;
        }
        state.statementStates = statementStates;
        // The state is applied only after every statement is built, so the taximeter gets the
        // complete list in one call.
        state.initTaximeter(taximeter);
    }
}
