/*
 * Drives AppInterface's IC-card jobs and checks the callbacks' results against the fields of the
 * test card file, read through the reader's PBOC, power, APDU and social-security commands. Each
 * test connects first, then waits on one Result per job, so the jobs run one at a time. Edits made
 * through reader.cards take effect on the reader's next command.
 */
package com.vallazo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import cardreader.CardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The IC-card jobs of AppInterface on the reader over USB; the card lies in the contact slot. */
public class IcCardTest extends ReaderTest {
	private static final String TX_DATA = "P012000000000100Q012000000000000R0031565006201214";

	@Test
	public void readsParsedAndRawFields() throws Exception {
		connect();
		reader.cards.setProperty("ic.B", "6222020200112233445D49121200000000000F"); // 'D' as its separator
		Result<ICCardInfo> parsed = new Result<>();
		app.getIcCardInfo(1, parsed);
		ICCardInfo info = parsed.success();
		// bankCardNo is expected to be the part before 'D', while track2 keeps the whole stored
		// value.
		assertEquals("6222020200112233445", info.bankCardNo);
		assertEquals("6222020200112233445D49121200000000000F", info.track2);
		assertEquals("110101198001010011", info.identificationNum);
		assertEquals("张三", info.cardHolderName);
		assertEquals("000000010000", info.balance);
		assertEquals("000000100000", info.balanceUpLimitAmt);
		assertEquals("491231", info.endDate);
		assertEquals("01", info.accountSeqNo);
		// No log message may contain the card number.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains(info.bankCardNo));

		Result<List<String>> raw = new Result<>();
		app.getIcCardInfo(3, "AC", "a000000333010101", raw);
		// A raw answer lists each requested tag as its letter, a three-digit length and the value:
		// A019 followed by 19 digits, then C018 followed by 18 digits.
		assertEquals("A0196222020200112233445C018110101198001010011", raw.success().get(0));
	}

	@Test
	public void genARQCCountsTheTransactionsAndTakesScripts() throws Exception {
		connect();
		Result<String> first = new Result<>();
		app.getARQCInfo(1, TX_DATA, first);
		String arqc = first.success();
		// The sixteen digits are a hash of the card number, the counter and the data, so only
		// their form is checked; the counter here is 0008.
		assertTrue(arqc, arqc.matches("9F2608[0-9A-F]{16}9F36020008"));

		Result<List<String>> second = new Result<>();
		app.getARQCInfo(3, TX_DATA, "A000000333010101", second);
		String next = second.success().get(0);
		// Each ARQC raises the transaction counter by one, here from 0008 to 0009.
		assertTrue(next, next.endsWith("9F36020009"));

		Result<String> script = new Result<>();
		app.CtlScriptData(1, TX_DATA, "10", "1122334455667788", "00", "TC", "", script);
		assertEquals("发送写卡脚本OK", script.success());
		Result<String> noArpc = new Result<>();
		// This call gives a zero length and an empty value where the first gave 10 and sixteen hex
		// digits, and the reader must reject it with BAD_PARAM.
		app.CtlScriptData(1, TX_DATA, "0", "", "00", "TC", "", noArpc);
		assertEquals(CardReader.BAD_PARAM, noArpc.failure());
	}

	@Test
	public void powersOnRunsApdusAndPowersOff() throws Exception {
		connect();
		Result<PowerOnInfo> on = new Result<>();
		app.getICCardPowerOnInfo(1, on);
		PowerOnInfo power = on.success();
		assertEquals("3B6A00000031C0A1A0110090", power.upchAtr);
		// The ATR length counts hex characters, 24 for 12 bytes, while piRApduLen below counts
		// bytes, 10 for 20 digits.
		assertEquals("24", power.piRetAtrLen);

		Result<ApduInfo> challenge = new Result<>();
		app.getAPDUInterAction(1, 5, "0084000008", challenge);
		ApduInfo apdu = challenge.success();
		assertEquals("11223344556677889000", apdu.upchRApduData);
		assertEquals("10", apdu.piRApduLen);

		Result<String> off = new Result<>();
		app.getICCardPowerOffResult(1, off);
		off.success();
		Result<ApduInfo> unpowered = new Result<>();
		app.getAPDUInterAction(1, 5, "0084000008", unpowered);
		// After power-off, an APDU fails with NOT_POWERED.
		assertEquals(CardReader.NOT_POWERED, unpowered.failure());
	}

	@Test
	public void readsTheSocialSecurityCard() throws Exception {
		connect();
		Result<String> number = new Result<>();
		app.readSocialInsuranceCardNo(1, number);
		assertEquals("K12345678", number.success());

		Result<SocialInsuranceCardInfo> read = new Result<>();
		app.readSocialInsuranceCardInfo(3, read);
		SocialInsuranceCardInfo info = read.success();
		assertEquals("K12345678", info.CardNo);
		assertEquals("110101198001010011", info.CardId);
		assertEquals("110100", info.InitOrgNo);

		Result<SICardInfo> file = new Result<>();
		app.binDataFile(1, "DDF1".getBytes(), "EF05".getBytes(), "01".getBytes(), file);
		SICardInfo record = file.success();
		// The record text comes back padded, hence the trim; byteCardInfo holds its raw
		// characters.
		assertEquals("0101110100", record.strCardInfo.trim());
		assertEquals('0', record.byteCardInfo[0]);
	}

	@Test
	public void emptySlotTimesOutAndMissedAidFails() throws Exception {
		connect();
		Result<ICCardInfo> contactless = new Result<>();
		app.getIcCardInfo(2, contactless);
		// The card lies in the contact slot, so a contactless read ends with -5 rather than a
		// result.
		assertEquals(-5, contactless.failure());

		Result<List<String>> otherApp = new Result<>();
		app.getIcCardInfo(1, "A", "A000000333010106", otherApp);
		// The card's AID is not in this list, so no application is selected.
		assertEquals(CardReader.NO_APP, otherApp.failure());
	}
}
