/*
 * Msgpack configuration record from the server, unpacked positionally across indexes 0 to 33. It
 * carries parkings, messages, questions, reject reasons, car, order and payment types, extras,
 * tabs, taximeter settings, feature switches and limits. Only indexes 27 to 33 are @Optional, so a
 * message may stop after index 26 and leave those fields at their initial values.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class ConfigData {
    
    /**
     * The version as sent; this class does not compare it with anything.
     */
    @Index(0)
    public int version;
    
    @Index(1)
    public List<ParkingData> parkings;
    
    @Index(2)
    public List<MessageData> messages;
    
    @Index(3)
    public List<QuestionData> questions;
    
    @Index(4)
    public int maxAllowedParks;
    
    @Index(5)
    public int applyOrderTimeout;
    
    @Index(6)
    public String timezone;
    
    @Index(7)
    public List<RejectReasonData> rejectReasons;
    
    @SuppressWarnings("unused")
    @Index(8)
    public List<CarTypeData> autoTypes;
    
    @SuppressWarnings("unused")
    @Index(9)
    public boolean allowTakeBreak;

    @SuppressWarnings("unused")
    @Index(10)
    public boolean taximeterEnabled;

    /**
     * Starts true, but as a required field it is overwritten by whatever value unpacking reads.
     */
    @SuppressWarnings("unused")
    @Index(11)
    public boolean showParkings = true;
    
    @SuppressWarnings("unused")
    @Index(12)
    public int idleTimeout;
    
    @Index(13)
    public int arrivedStateDistance;
    
    @SuppressWarnings("unused")
    @Index(14)
    public int doneStateDistance;

    @SuppressWarnings("unused")
    @Index(15)
    public int travelMinTime;
    
    @Index(16)
    public List<OrderTabData> tabs;
   
    @SuppressWarnings("unused")
    @Index(17)
    public List<OrderTypeData> orderTypes;
    
    @SuppressWarnings("unused")
    @Index(18)
    public List<PaymentTypeData> paymentTypes;

    @Index(19)
    public List<ExtrasData> driverExtras;

    @Index(20)
    public List<ExtrasData> carExtras;

    @SuppressWarnings("unused")
    @Index(21)
    public TaximeterConfigData taximeterConfig;

    @SuppressWarnings("unused")
    @Index(22)
    public String currency;

    @SuppressWarnings("unused")
    @Index(23)
    public boolean archiveEnabled;

    @SuppressWarnings("unused")
    @Index(24)
    public boolean ratingEnabled;

    @SuppressWarnings("unused")
    @Index(25)
    public boolean finOperationsEnabled;

    @SuppressWarnings("unused")
    @Index(26)
    public boolean illegitimateOrder;

    /**
     * An absent index 27 leaves priceRound at 1.0f, and absent indexes 28 and 29 leave
     * priceRoundUp and driversOnMap true.
     */
    @SuppressWarnings("unused")
    @Index(27)
    @Optional
    public float priceRound = 1.0f;

    @SuppressWarnings("unused")
    @Index(28)
    @Optional
    public boolean priceRoundUp = true;

    @SuppressWarnings("unused")
    @Index(29)
    @Optional
    public boolean driversOnMap = true;

    /**
     * Absent optional lists stay null, and absent optional booleans such as driverStore stay
     * false.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @Index(30)
    @Optional
    public List<WebAppData> webApps;

    @SuppressWarnings({"WeakerAccess", "unused"})
    @Index(31)
    @Optional
    public List<DeliveryTimes> deliveryTimes;

    @SuppressWarnings("unused")
    @Index(32)
    @Optional
    public boolean driverStore;

    @SuppressWarnings("unused")
    @Index(33)
    @Optional
    public boolean driverStoreArchive;
}
