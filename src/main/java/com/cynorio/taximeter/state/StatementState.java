/*
 * Holds a snapshot of one Statement as a MessagePack message: its distances, times and start and
 * end marks, plus the ids of its tariff and zone. createStatement rebuilds a live Statement,
 * looking the tariff and zone up again by id.
 */
package com.cynorio.taximeter.state;

import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.taximeter.Statement;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class StatementState {
	@Index(0) public double distance;
	@Index(1) public int time;
	@Index(2) public int paidTime;
	@Index(3) public long startTime;
	@Index(4) public long endTime;
	@Index(6) public int zone;
	@Index(5) public int tariff;

	@Index(7) public double paidDistance;
	@Index(8) public double previousDistance;
	@Index(10) public double previousPaidDistance;
	@Index(9) public double previousTime;
	@Index(11) public double previousPaidTime;

	public StatementState() {}

	public StatementState(Statement statement) {
		this.distance = statement.getDistance();
		this.time = statement.getTime();
		// Paid time is truncated to a whole number when stored, so fractions accumulated by the
		// calc strategies are lost on restore.
		this.paidTime = (int) statement.paidTime;
		this.startTime = statement.getStartTime();
		this.endTime = statement.getEndTime();
		// A missing zone or tariff is stored as -1.
		this.zone = statement.getTariffZone() != null ? statement.getTariffZone().zone.zoneId : -1;
		this.tariff = statement.getTariff() != null ? statement.getTariff().tariffId : -1;
		this.paidDistance = statement.paidDistance;
		this.previousDistance = statement.getPreviousDistance();
		this.previousPaidDistance = statement.getPreviousPaidDistance();
		this.previousTime = statement.getPreviousTime();
		this.previousPaidTime = statement.getPreviousPaidTime();
	}

	public Statement createStatement(Order order) {
		Statement statement = new Statement();
		// The tariff is looked up again by id. The zone lookup is skipped when no tariff is found,
		// so the rebuilt statement then has neither.
		Tariff tariff = Tariff.getTariff(this.tariff);
		statement.setTariff(tariff);

		if (tariff != null) {
			statement.setTariffZone(TariffZone.getTariffZone(tariff.tariffId, this.zone));
		}

		statement.setOrder(order);
		statement.setDistance(distance);
		statement.setTime(time);
		statement.setPaidTime(paidTime);
		statement.setStartTime(startTime);
		statement.setEndTime(endTime);
		statement.setPaidDistance(paidDistance);

		statement.setPreviousDistance(previousDistance);
		statement.setPreviousPaidDistance(previousPaidDistance);
		statement.setPreviousTime(previousTime);
		statement.setPreviousPaidTime(previousPaidTime);

		return statement;
	}
}
