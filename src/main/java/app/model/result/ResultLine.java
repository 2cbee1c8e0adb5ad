/*
 * Holds one draw's three prize numbers as given. getLottery is the only member that consults
 * LotteryRegistry, and it turns the stored id into a display name on every call.
 */
package app.model.result;

import app.lottery.combinations.LotteryRegistry;

/**
 * The result of one lottery's draw: the lottery and its first, second and third prize numbers.
 */
public class ResultLine {
    public String lotteryId;
    public String first;
    public String second;
    public String third;

    public ResultLine(String lotteryId, String first, String second, String third) {
        this.lotteryId = lotteryId;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** The lottery's name, or its id when this terminal doesn't list it. */
    public String getLottery() {
        // hasLottery is tested first, so getLottery is only reached for a listed id. An id that
        // isn't listed is shown as the raw stored text.
        return LotteryRegistry.hasLottery(lotteryId) ? LotteryRegistry.getLottery(lotteryId).getName() : lotteryId;
    }

    /** First prize. */
    public String getFirst() {
        return first;
    }

    /** Second prize. */
    public String getSecond() {
        return second;
    }

    /** Third prize. */
    public String getThird() {
        return third;
    }
}
