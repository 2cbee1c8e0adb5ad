/*
 * Expands lottery bets into their variant numbers and files each variant in BetRegistry, adding
 * its amount onto any equivalent bet already there, then refreshes MainScreen's list. The
 * recursive generators (fillCombinations, permuteSwap, permuteChars) only append to the shared
 * static results list. combinationsOf, combineAndSave, savePairBets and saveCombinedBets assign a
 * new list before generating and then read it back, so each run replaces what an earlier one
 * produced. palePermutations and quinielaPairs build and return their own lists instead. The
 * remaining predicates check the digit length of numeric text and the lottery codes a bet is
 * placed on.
 */
package app.lottery.combinations;

import app.avatar.MainScreen;
import app.core.DialogHelper;
import app.lottery.client.model.entity.Bet;
import app.lottery.client.model.entity.Lottery;
import app.util.LogUtils;
import app.util.StringUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CombinationGenerator
{
    /**
     * Shared output of the recursive generators. The reference returned by combinationsOf is
     * replaced by the next reset, not cleared, so a list already handed out keeps its contents.
     */
    public static ArrayList<String> results;

    /**
     * Keeps the first occurrence of each string in input order, so [11, 12, 11] becomes [11, 12].
     * The contains check makes the cost grow with the square of the list size.
     */
    public static ArrayList<String> eliminarDuplicados(ArrayList<String> lista)
    {
        ArrayList<String> listaSalida = new ArrayList<String>();

        for (String elemento : lista)
        {
            if (!listaSalida.contains(elemento))
            {
                listaSalida.add(elemento);
            }
        }
        return listaSalida;
    }

    /* Genera las variantes de un Pale */
    public static List<String> palePermutations(String numero)
    {
        LogUtils.logTrace("combinarCompletoPale()");
        // The lookahead splits between every pair of characters, giving one element per character.
        // At least four characters are needed, and only the first four are used.
        String[] posiciones = numero.split("(?!^)");
        List<String> lista = new ArrayList<String>();

        // Swaps within the first and last digit pairs independently: 1234 yields 1234, 1243, 2134,
        // 2143.
        lista.add(posiciones[0] + posiciones[1] + posiciones[2] + posiciones[3]);
        lista.add(posiciones[0] + posiciones[1] + posiciones[3] + posiciones[2]);
        lista.add(posiciones[1] + posiciones[0] + posiciones[2] + posiciones[3]);
        lista.add(posiciones[1] + posiciones[0] + posiciones[3] + posiciones[2]);

        return lista;
    }

    /**
     * Yields the combinations in list order, each one the concatenation of `spaces` items. Example: [12, 34, 56] with 2 gives 1234, 1256, 3456. An empty list gives no
     * results.
     */
    public static List<String> combinationsOf(List<String> items, int spaces)
    {
        // Resets the shared list, and the value returned is that field itself as filled by this
        // call.
        results = new ArrayList<String>();
        // Passes the last index as the upper bound. An empty list gives -1, so the loop in
        // fillCombinations never runs. A spaces value of 0 yields a single empty string.
        fillCombinations(items, new String[spaces], 0, items.size() - 1, 0, spaces);
        return results;
    }   //devuelve los VALORES

    /* Genera las variables de todos los PL TR y los guarda */
    public static void combineAndSave(int monto_pale, int monto_tripleta)
    {
        /*
         *  Generar parole simple FIJO y da variantes
         *  tripleta SUELTA y da variantes
         */
        results = new ArrayList<String>();
        List<String> pares_borlette = new ArrayList<String>();
        Bet origen;
        // Only numeric two-digit bets feed the combinations, so each pair concatenates to four
        // characters and each triple to six.
        for (Bet apuesta : BetRegistry.getBets())
        {
            if (CombinationGenerator.isTwoDigitsLoose(apuesta.getNumber()))
            {
                pares_borlette.add(apuesta.getNumber());
            }
        }

        Bet plantilla;
        // Example: registered bets 12, 34, 56 with monto_pale 10 produce PL bets 1234, 1256 and
        // 3456 at 10 each. A PL bet that already has an equivalent in the registry gets 10 added
        // to that bet instead of a new entry.
        if (monto_pale > 0)
        {
            // The loop reads results directly, because combinationsOf fills the shared field
            // rather than this method keeping its return value.
            combinationsOf(pares_borlette, 2);
            for (String permutacion : results)
            {
                if (permutacion.length() == 4)
                {
                    // The lottery comes from the first registered bet. This line is only reached
                    // when at least one two-digit bet exists, so the registry is not empty here.
                    plantilla = new Bet(permutacion, BetRegistry.getBet(0).getLottery(), Integer.toString(monto_pale), "PL");
                    origen = BetRegistry.findEquivalentBet(plantilla);
                    if (origen == null)
                    {
                        BetRegistry.addBet(plantilla);
                    }
                    else
                    {
                        origen.addAmount(plantilla.getAmount());
                    }
                }
            }

        }
        if (monto_tripleta > 0)
        {
            // Triples need three two-digit bets; with fewer, fillCombinations adds nothing and no
            // TR bet is created.
            combinationsOf(pares_borlette, 3);
            for (String permutacion : results)
            {
                if (permutacion.length() == 6)
                {
                    plantilla = new Bet(permutacion, BetRegistry.getBet(0).getLottery(), Integer.toString(monto_tripleta), "TR");
                    origen = BetRegistry.findEquivalentBet(plantilla);
                    if (origen == null)
                    {
                        BetRegistry.addBet(plantilla);
                    }
                    else
                    {
                        origen.addAmount(plantilla.getAmount());
                    }
                }
            }

        }
        // Refreshes the screen whether or not any bet was added.
        MainScreen.refreshList();
    }

    /* graba una apuesta combinacion */
    public static void saveCombinedBet(Bet apuesta)
    {
        LogUtils.logTrace("combinarCompleto()");

        String numero = apuesta.getNumber();
        String monto = apuesta.getAmount();
        String loteria = apuesta.getLottery();
        String jugada = apuesta.getPlayType();
        List<String> lista = new ArrayList<String>();

        // QN and BO swap the first two digits, while PL and MA swap inside each digit pair. Any
        // other play type is stored unchanged, which leaves lista empty so the loop below adds
        // nothing more.
        switch (jugada)
        {
            case "QN":
                lista = quinielaPairs(numero);
                break;
            case "PL":
                lista = palePermutations(numero);
                break;
            case "BO":
                lista = quinielaPairs(numero);
                break;
            case "MA":
                lista = palePermutations(numero);
                break;
            default:
                BetRegistry.addBet(apuesta);
        }
        // Repeated digits produce equal variants: QN 11 gives 11 twice, and PL 1122 gives 1122
        // four times. Each of these collapses to one bet.
        lista = eliminarDuplicados(new ArrayList<String>(lista)); /* elimina apuestas duplicadas */

        Bet plantilla;
        if (lista.size() > 0)
        {
            for (String valor : lista)
            {
                LogUtils.logTrace(valor);
                // Every variant carries the full original amount, not a share of it. The original
                // order is among the variants, so the submitted bet itself is saved through this
                // loop.
                plantilla = new Bet(valor, loteria, monto, jugada);
                Bet origen = BetRegistry.findEquivalentBet(plantilla); /* analiza si ya existe una apuesta igual y hace la suma */
                if (origen == null)
                {
                    BetRegistry.addBet(plantilla);
                }
                else
                {
                    origen.addAmount(plantilla.getAmount());
                }
            }
        }
        MainScreen.refreshList();
    }

    /**
     * Appends every ordering of the characters from index l to r to results, keeping the rest in
     * place: ("123", 0, 1) adds 123 and 213. Each level swaps position l with each later position,
     * recurses, then swaps back so the next iteration starts from the same string.
     */
    public static void permuteSwap(String str, int l, int r)
    {
        if (l == r)
            results.add(str);
        else
        {
            String temp = str;
            for (int i = l; i <= r; i++)
            {
                temp = swapChars( temp, l ,i);
                permuteSwap( temp, l + 1, r);
                temp = swapChars( temp, l ,i);
            }
        }
    }

    /**
     * Returns a new string with positions i and j exchanged and leaves the argument untouched.
     * Equal indexes return the same characters.
     */
    public static String swapChars(String a, int i, int j)
    {
        char temp;
        char[] charArray = a.toCharArray();
        temp = charArray[i];
        charArray[i] = charArray[j];
        charArray[j] = temp;
        return String.valueOf(charArray);
    }

    /**
     * Builds every ordering by moving each remaining character of s onto the end of ans in turn,
     * and appends the finished ordering once s is empty. Repeated characters give repeated
     * strings: 112 yields six entries but only three distinct ones.
     */
    public static void permuteChars(String s, String ans)
    {
        if (s.length() == 0)
        {
            results.add(ans);
            return;
        }
        for (int i=0; i< s.length(); i++)
        {
            char ch = s.charAt(i);
            String ros = s.substring(0, i)+s.substring(i + 1);
            permuteChars(ros, ans + ch);
        }
    }

    public static void savePairBets(String numero, String monto, String loteria)
    {
        String jugada = "PB";

        results = new ArrayList<String>();
        // Permutes only the first two characters: 12 gives 12 and 21, and 11 gives 11 twice. The
        // repeat is not removed here, so both go through the find-or-add step below.
        permuteSwap( numero, 0, 1);
        // The lottery text is converted by toLotteryIds before any bet is built, so every PB bet
        // carries the converted form.
        loteria = LotteryRegistry.toLotteryIds(loteria);

        Bet plantilla;
        for (String valor : results)
        {
            plantilla = new Bet(valor, loteria, monto, jugada);
            Bet origen = BetRegistry.findEquivalentBet(plantilla); /* analiza si ya existe una apuesta igual y hace la suma */
            if (origen == null)
            {
                BetRegistry.addBet(plantilla);
            }
            else
            {
                origen.addAmount(plantilla.getAmount());
            }
        }

        MainScreen.refreshList();
    }

    public static void saveCombinedBets(String numero, String monto, String loteria, String jugada)
    {
        results = new ArrayList<String>();
        permuteChars( numero, "" );
        // permuteChars yields n! strings (720 for six digits) before the repeats caused by
        // repeated digits are removed here.
        results = eliminarDuplicados(results); /* elimina apuestas duplicadas */

        loteria = LotteryRegistry.toLotteryIds(loteria);

        Bet plantilla;
        for (String valor : results)
        {
            plantilla = new Bet(valor, loteria, monto, jugada);
            Bet origen = BetRegistry.findEquivalentBet(plantilla); /* analiza si ya existe una apuesta igual y hace la suma */
            if (origen == null)
            {
                BetRegistry.addBet(plantilla);
            }
            else
            {
                origen.addAmount(plantilla.getAmount());
            }
        }

        MainScreen.refreshList();
    }

    /**
     * Fills slot i_ans with each item from index i upward and recurses for the next slot, so items
     * keep their list order. Once len slots are filled, it concatenates them into results. The
     * loop stops when fewer items remain (l - i + 1) than slots left (len - i_ans): with three
     * items and len 2, index 2 leaves one item for two slots, so 56 never comes first.
     */
    public static void fillCombinations(List<String> items, String[] permutation, int i, int l, int i_ans, int len)
    {
        if (i_ans == len )
        {
            String set = "";
            for (int j=0; j<len; j++)
            {
                set+=permutation[j];
            }
            results.add(set);
            return;
        }
        while ( (i <= l) && ((l - i + 1) >= (len - i_ans)) )
        {
            // The shared array is overwritten slot by slot, and each slot is rewritten before the
            // next concatenation reads it.
            permutation[i_ans] = items.get(i);
            i++;
            fillCombinations(items, permutation, i, l, i_ans + 1, len);
        }
    }

    /* Genera las combinaciones para las quinielas */
    public static List<String> quinielaPairs(String jugada)
    {
        LogUtils.logTrace("combinarCompletoQuiniela()");

        String[] posiciones = jugada.split("(?!^)");
        List<String> lista = new ArrayList<String>();

        // Uses only the first two characters and their swap, so 37 gives 37 and 73; at least two
        // characters are needed.
        lista.add(posiciones[0] + posiciones[1]);
        lista.add(posiciones[1] + posiciones[0]);

        return lista;
    }

    /* validarNumero, valida si la apuesta es aceptable */

    public static boolean isValidNumber(String numero, String data)
    {
        LogUtils.logWarn( "validarNumero: " + data );
        // Each lottery parsed from data must accept the number's format, and the first one that
        // does not ends the check with false. An empty branch means the format is accepted. A
        // lottery of none of the listed kinds imposes no rule, and neither does an empty list.
        for (Lottery loto : LotteryRegistry.parseLotteries( data ) )
        {
            LogUtils.logTrace( "loop:" + loto.getName() + " (" +loto.getCode() + ")" );

            // The else-if order decides a lottery's kind, so one reporting Dominicana is checked
            // only against its 2, 4 or 6 digit formats.
            if ( loto.isDominicana() )
            {
                LogUtils.logWarn( "validarNumero() isDominicana:" + loto.getCode() );

                if ( CombinationGenerator.isTwoDigitsLoose(numero) )
                {
                    //qn bo
                }
                else if ( CombinationGenerator.isFourDigitsStrict( numero) )
                {
                    // pl ma
                }
                else if ( CombinationGenerator.isSixDigitsStrict( numero) )
                {
                    // tr
                }
                else
                {
                    return false;
                }
            }
            else if ( loto.isCash3() )
            {
                LogUtils.logWarn( "validarNumero() isCash3:" + loto.getCode() );

                if ( CombinationGenerator.isThreeDigits(numero) )
                {
                    //qn bo
                }
                else
                {
                    return false;
                }
            }
            else if ( loto.isPlay4() )
            {
                LogUtils.logWarn( "validarNumero() isPlay4:" + loto.getCode() );

                if ( CombinationGenerator.isPlay4Number( numero ) )
                {
                }
                else
                {
                    return false;
                }
            }
            else if ( loto.isBorlette() )
            {
                // Taken together, these Borlette branches accept numeric text of any length from
                // two to six.
                LogUtils.logWarn( "validarNumero() isBorlette:" + loto.getCode() );

                if ( CombinationGenerator.isTwoDigits(numero) )
                {
                    //qn bo
                }
                else if ( CombinationGenerator.isFourDigitsLoose( numero) )
                {
                    // pl ma
                }
                else if ( CombinationGenerator.isThreeDigitsStrict( numero ) )
                {
                    // bo
                }
                else if ( CombinationGenerator.isFourDigits( numero ) )
                {
                    // bo
                }
                else if ( CombinationGenerator.isFiveDigits( numero ) )
                {
                    // bo
                }
                else if ( CombinationGenerator.isSixDigits(numero) )
                {
                    // bo
                }
                else
                {
                    return false;
                }
            }
            else if ( loto.isAmericana() )
            {
                LogUtils.logWarn( "validarNumero() isAmericana:" + loto.getCode() );

                // Americana accepts two, three or four digits.
                if ( CombinationGenerator.isTwoDigitsStrict(numero) )
                {
                    //qn bo
                }
                else if ( CombinationGenerator.isThreeDigits(numero) )
                {
                    // bo
                }
                else if ( CombinationGenerator.isPlay4Number(numero) )
                {
                    // bo
                }
                else
                {
                    return false;
                }
            }
        }

        return true; /* VALIDACION COMPLETADA, EL NUMERO PUEDE LLEGAR A SER JUGADO */
    }

    public static int countItems (String input)
    {
        // Text containing a letter is counted as space-separated tokens. Otherwise every character
        // counts, spaces included, so 12 34 counts as 5.
        if ( StringUtils2.hasLetter ( input ) )
            return input.split ( " " ).length;
        else
            return input.length ();
    }

    /**
     * Every length check below requires numeric text per isNumber and then one exact length. The
     * plain, Strict and Loose forms for the same length return the same answers, and so does
     * isPlay4Number with the four-digit checks.
     */
    public static boolean isTwoDigits (String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        if(len == 2)
            return true;
        else
            return false;
    }

    public static boolean isThreeDigits (String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        if(len == 3)
            return true;
        else
            return false;
    }

    public static boolean isTwoDigitsStrict (String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        if(len == 2)
            return true;
        else if(len == 1)
            return false;
        else
            return false;
    }

    public static boolean isThreeDigitsStrict (String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        if(len == 3)
            return true;
        else
            return false;
    }

    public static boolean isFourDigits(String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        if(len == 4)
            return true;
        else
            return false;
    }

    public static boolean isFiveDigits(String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        if(len == 5)
            return true;
        else
            return false;
    }

    public static boolean isSixDigits(String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        if(len == 6)
            return true;
        else
            return false;
    }

    public static boolean isFourDigitsLoose (String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;
        int len = text.length ();
        if (len == 4)
            return true;
        return false;
    }

    public static boolean isFourDigitsStrict (String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;


        int len = text.length ();
        switch (len)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                return false;
            case 4:
                return true;
            default:
                return false;
        }
    }

    public static boolean isPlay4Number(String numero)
    {
        if ( !StringUtils2.isNumber ( numero ) )
            return false;
        else
        {
            if (numero.length () == 4)
                return true;
        }
        return false;
    }

    public static boolean isTwoDigitsLoose (String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        if (len == 2)
            return true;
        else
            return false;
    }

    public static boolean isSixDigitsStrict (String text)
    {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        int len = text.length ();
        switch (len)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return false;
            case 6:
                return true;
            default:
                return false;
        }
    }

    /* Parte el numero en grupos de dos cifras, los ordena y los vuelve a unir */
    public static String sortDigits (String numero )
    {
        // Example: 5612 splits into 56 and 12, sorts to 12, 56 and joins as 1256. The sort
        // compares strings, which matches numeric order for pairs of equal width.
        List<String> Lista = StringUtils2.splitByLength( numero, 2);
        Collections.sort ( Lista );
        String values = StringUtils2.join ( Lista, "" );

        return values;
    }

    public static boolean allLotteriesExist (String data)
    {
        // Codes are separated by single spaces. Text made only of spaces splits into no codes and
        // is rejected by the length test; otherwise every code must be found for true.
        String[] lista = data.split ( " " );
        if ( lista.length == 0 ) return false;
        for (int i=0; i < lista.length; i++)
        {
            if ( LotteryRegistry.findLotteryByCode( lista[i] ) == null )
            {
                return false;
            }
        }
        return true;
    }

    public static boolean allLotteriesOpen (String data)
    {
        // Expects every code to resolve, as allLotteriesExist checks, because the lookup result is
        // used without a null test. The first closed lottery shows a message naming it and stops
        // the scan.
        String[] codigos = data.split ( " " );
        if ( codigos.length == 0 ) return false;
        for (int i=0; i < codigos.length; i++)
        {
            Lottery loto = LotteryRegistry.findLotteryByCode( codigos[i] );
            if (! loto.isOpen() )
            {
                DialogHelper.showMessage( "Loteria (" + loto.getName() + ") cerrada!" );
                return false;
            }
        }
        return true;
    }

    public static boolean isValidText (String text) {
        // Rejects empty text before the numeric test; isValidAmount below applies only the numeric
        // test.
        if( StringUtils2.isEmpty ( text ) )
            return false;
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        return true;
    }

    public static boolean isValidAmount (String text) {
        if ( !StringUtils2.isNumber ( text ) )
            return false;

        return true;
    }

}
