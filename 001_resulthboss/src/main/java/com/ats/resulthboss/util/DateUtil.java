package com.ats.resulthboss.util;

import com.ats.resulthboss.enumeration.DiasSemana;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Static date helpers built on Calendar and SimpleDateFormat. All of them use the JVM default time
 * zone and locale unless a method says otherwise.
 */
public class DateUtil {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance per pattern. The
     * formatters are lenient by default.
     */
    private static final ThreadLocal<SimpleDateFormat> format = criaFormatador("dd/MM/yyyy");
    private static final ThreadLocal<SimpleDateFormat> timeFormat = criaFormatador("HH:mm:ss");
    private static final ThreadLocal<SimpleDateFormat> shortTimeFormat = criaFormatador("HH:mm");
    private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = criaFormatador("dd/MM/yyyy HH:mm:ss.SSS");
    private static final ThreadLocal<SimpleDateFormat> monthYearFormat = criaFormatador("MM/yyyy");
    private static final ThreadLocal<SimpleDateFormat> fileNameFormat = criaFormatador("yyyyMMdd");
    private static final ThreadLocal<SimpleDateFormat> amdFormat = criaFormatador("yyyy-MM-dd");
    /**
     * Parsed during class initialization through the formatter above. Static fields initialize in
     * textual order, so these constants must stay below the formatter declarations, or parsing
     * hits a null ThreadLocal.
     */
    public static final Date MINIMO_PADRAO = stringParaData("01/01/1900");

    public static final java.util.Date MAXIMO_PADRAO = stringParaData("31/12/2999");

    // não permitir instanciar uma classe utilitária
    private DateUtil() {
    }

    public static String dataParaString(Date data) {
        return data == null ? null : getFormat().format(data);
    }

    /**
     * Gerar a string da hora de uma data
     *
     * @param hora
     * @return
     */
    public static String horaParaString(Date hora) {
        return hora == null ? null : getTimeFormat().format(hora);
    }

    /**
     * Gerar string da data/hora com minutos e segundos
     *
     * @param dataHora
     * @return dd/MM/yyyy HH:mm:ss.SSS
     */
    public static String dataHoraMinutoSegundoParaString(Date dataHora) {
        return dataHora == null ? null : getDateTimeFormat().format(dataHora);
    }

    /**
     * Gerar a string da hora de uma data
     *
     * @param hora
     * @return
     */
    public static String horaMinuto(Date hora) {
        return hora == null ? null : getShortTimeFormat().format(hora);
    }

    /**
     * Gerar a string da data/hora
     *
     * @param dataHora
     * @return
     */
    public static String dataHoraParaString(Date dataHora) {
        return dataHora == null ? null : dataParaString(dataHora) + " " + horaParaString(dataHora);
    }

    /**
     * Gerar string de data com formato MM/yyyy
     *
     * @param data
     * @return
     */
    public static String mesAno(Date data) {
        return monthYearFormat.get().format(data);
    }

    public static Date stringParaData(String str) {
        try {
            return getFormat().parse(str);
        } catch (ParseException e) {
            // The checked ParseException is wrapped in an unchecked exception whose message
            // carries the rejected text.
            throw new RuntimeException(MessageFormat.format("\"{0}\" não é uma data válida.", str), e);
        }
    }

    /**
     * Converte uma data contendo dia da semana, mês, ano e hora.
     *
     * @param data
     * @return data
     */
    public static Date stringSemanaHoraParaData(String data) {
        String dataFormata = "";

        try {
            // Parses English day and month names, for example "Tue Mar 5 2019", whatever the
            // default locale is. It then reformats to dd/MM/yyyy and parses again, so the result
            // is midnight in the default zone.
            dataFormata = new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("EEE MMM d yyyy", Locale.US).parse(data));
            return getFormat().parse(dataFormata);
        } catch (ParseException e) {
            throw new RuntimeException(MessageFormat.format("\"{0}\" não é uma data válida.", data), e);
        }
    }

    public static Date amdParaData(String str) {
        try {
            return getAmdFormat().parse(str);
        } catch (ParseException e) {
            throw new RuntimeException(MessageFormat.format("\"{0}\" não é uma data válida.", str), e);
        }
    }

    public static Date isoParaDataHora(String str) {
        // Reads xsd:dateTime text. An offset in the string is honoured.
        return DatatypeConverter.parseDateTime(str).getTime();
    }

    public static String dataParaFileName(Date data) {
        return getFileNameFormat().format(data);
    }

    public static DiasSemana getDiaSemana(Date data) {
        Calendar calendar = toCalendar(data);
        // DAY_OF_WEEK is always 1 (Sunday) to 7 (Saturday), so the default branch is not reached
        // for a valid Calendar.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return DiasSemana.DOMINGO;
            case Calendar.MONDAY:
                return DiasSemana.SEGUNDA;
            case Calendar.TUESDAY:
                return DiasSemana.TERCA;
            case Calendar.WEDNESDAY:
                return DiasSemana.QUARTA;
            case Calendar.THURSDAY:
                return DiasSemana.QUINTA;
            case Calendar.FRIDAY:
                return DiasSemana.SEXTA;
            case Calendar.SATURDAY:
                return DiasSemana.SABADO;
            default:
                return null;
        }
    }

    public static DiasSemana getDiaSemana() {
        return getDiaSemana(new Date());
    }

    public static int getNumeroSemana(Date data) {
        Calendar cal = DateUtil.toCalendar(data);
        // Weeks start on Sunday here. The minimal days in the first week still come from the
        // default locale.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        int semanaDoAno = cal.get(Calendar.WEEK_OF_YEAR);
        // The year the week belongs to, so late December in week 1 counts in the next year.
        int ano = cal.getWeekYear();
        // Year times 100 plus the week, for example week 1 of 2001 gives 200101.
        return ano * 100 + semanaDoAno; // 200101
    }

    public static boolean dentroDoPeriodo(Date data, Date dataIni, Date dataFim) {
        // Both bounds are inclusive, and a null bound leaves that side open.
        return (dataIni == null || dataIni.compareTo(data) <= 0) && (dataFim == null || dataFim.compareTo(data) >= 0);
    }

    public static Date somenteData(Date data) {
        if (data == null) {
            return null;
        }
        // Round-tripping through dd/MM/yyyy drops the time, giving midnight in the default zone.
        String dataStr = DateUtil.dataParaString(data);
        return stringParaData(dataStr);
    }

    public static Date alterarParaDataCorrente(Date hora) {
        if (hora == null) {
            return null;
        }
        Calendar cal = toCalendar(new Date());
        Calendar horaCal = toCalendar(hora);
        // Only hour and minute are taken from hora. Seconds and milliseconds keep the values of
        // the current clock.
        cal.set(Calendar.HOUR_OF_DAY, horaCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, horaCal.get(Calendar.MINUTE));
        return cal.getTime();
    }

    public static Date alterarParaHoraCorrente(Date data) {
        if (data == null) {
            return null;
        }
        return combinaDataHora(data, new Date());
    }

    public static Date getDataAtual() {
        return somenteData(new Date());
    }

    public static Date getInicioSemana(Date data) {
        Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(data);
        // Moves back to the Sunday of the same week, for example Wednesday (4) adds -3. The time
        // of day is kept.
        cal.add(java.util.Calendar.DAY_OF_WEEK, 1 - cal.get(java.util.Calendar.DAY_OF_WEEK));
        return cal.getTime();
    }

    public static Date getFinalSemana(Date data) {
        Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(data);
        // Moves forward to the Saturday of the same week, for example Wednesday (4) adds +3.
        cal.add(java.util.Calendar.DAY_OF_WEEK, 7 - cal.get(java.util.Calendar.DAY_OF_WEEK));
        return cal.getTime();
    }

    public static Date getInicioMes() {
        return getInicioMes(getDataAtual());
    }

    public static Date getInicioMes(Date data) {
        return setDia(data, 1);
    }

    public static Date getInicioSemestre(Date data) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Integer division maps months 0-5 to 0 and 6-11 to 6. Day 1 is set first so the month
        // change cannot roll over.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 6 * 6);
        return cal.getTime();
    }

    public static Date getFinalSemestre(Date data) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);
        // Setting day 1 before changing the month avoids overflow, for example 31 August moved to
        // June would otherwise roll into July.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // For example August (7) gives 6 + 5 = 11 (December), and March (2) gives 0 + 5 = 5
        // (June).
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 6 * 6 + 5);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    public static Date getInicioAno() {
        return getInicioAno(DateUtil.getDataAtual());
    }

    public static Date getInicioAno(Date data) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    public static Date getFinalAno() {
        return DateUtil.getFinalAno(DateUtil.getDataAtual());
    }

    public static Date getFinalAno(Date data) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);
        // The last day is 365 or 366 depending on the year.
        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        return cal.getTime();
    }

    public static Date getFinalMes() {
        return getFinalMes(getDataAtual());
    }

    public static Date getFinalMes(Date data) {
        Calendar cal = DateUtil.toCalendar(data);
        int ultimo = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, ultimo);
        return cal.getTime();
    }

    /**
     * Dado um dia e um mês de referência, encontrar a próxima data que tem o
     * dia indicado.
     *
     * @param data
     * @param dia
     * @return Data a partir de data, se o dia informado já passou no mês de
     * referência, pega a data do mês seguinte.
     */
    public static Date dataDia(Date data, int dia) {
        Calendar cal = toCalendar(data);
        setDia(cal, dia);
        // The comparison includes the time of day, so a match on the same day at or after data
        // stays in the reference month.
        if (cal.getTime().before(data)) {
            cal.add(Calendar.MONTH, 1);
            // Clamped again after the month change, for example dia 31 from 10 April clamps to 30
            // April, moves to 30 May, then becomes 31 May.
            setDia(cal, dia);
        }
        return cal.getTime();
    }

    public static int getDia(Date data) {
        Calendar cal = toCalendar(data);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static Date setDia(Date data, int dia) {
        Calendar cal = toCalendar(data);
        setDia(cal, dia);
        return cal.getTime();
    }

    public static java.util.Date setAno(java.util.Date data, int ano) {
        Calendar cal = toCalendar(data);
        setAno(cal, ano);
        return cal.getTime();
    }

    public static void setDia(Calendar cal, int dia) {
        // A day past the month's length clamps to the last day, for example 31 in February 2019
        // gives 28.
        if (cal.getActualMaximum(Calendar.DAY_OF_MONTH) < dia) {
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            cal.set(Calendar.DAY_OF_MONTH, dia);
        }
    }

    public static void setAno(Calendar cal, int ano) {
        cal.set(Calendar.YEAR, ano);
    }

    public static Date incrementaDia(Date dataInicial) {
        return incrementaDia(dataInicial, 1);
    }

    public static Date incrementaDia(Date dataInicial, int incremento) {
        return acrescentaDias(dataInicial, incremento);
    }

    public static Date decrementaDia(Date data) {
        return decrementaDia(data, 1);
    }

    public static Date decrementaDia(Date data, int dias) {
        return incrementaDia(data, -dias);
    }

    public static Date ultimoDiaMesAnterior(Date data) {
        return getFinalMes(incrementaMes(data, -1));
    }

    public static Date incrementaMes(Date dataInicial, int incremento) {
        Calendar cal = toCalendar(dataInicial);
        cal.add(Calendar.MONTH, incremento);
        return cal.getTime();
    }

    public static Date incrementaHora(Date dataInicial, int incremento) {
        Calendar cal = toCalendar(dataInicial);
        cal.add(Calendar.HOUR_OF_DAY, incremento);
        return cal.getTime();
    }

    /**
     * Calcula quantos dias existem entre as duas datas, sem considerar horário
     * de verão
     *
     * @param dataLow Data menor
     * @param dataHigh Data maior
     * @return
     */
    public static int diferencaDias(Date dataLow, Date dataHigh) {
        // Sums the lengths of the whole months from the earlier date's month up to the later
        // date's month, then adds the day-of-month difference. Time of day is ignored. Example: 30
        // Jan to 2 Mar 2019 gives 31 + 28 = 59, plus 2 - 30 = -28, so 31. Swapping the dates gives
        // -31.
        GregorianCalendar startTime = new GregorianCalendar();
        GregorianCalendar endTime = new GregorianCalendar();
        GregorianCalendar curTime = new GregorianCalendar();
        GregorianCalendar baseTime = new GregorianCalendar();
        startTime.setTime(dataLow);
        endTime.setTime(dataHigh);

        int dif_multiplier = 1;

        // Determine which dates should be compared
        if (dataLow.compareTo(dataHigh) < 0) {
            baseTime.setTime(dataHigh);
            curTime.setTime(dataLow);
            dif_multiplier = 1;
        } else {
            baseTime.setTime(dataLow);
            curTime.setTime(dataHigh);
            dif_multiplier = -1;
        }

        int result_years = 0;
        int result_months = 0;
        int result_days = 0;

        // Sum the length of every whole month up to the month of the later date
        while (curTime.get(GregorianCalendar.YEAR) < baseTime.get(GregorianCalendar.YEAR)
                || curTime.get(GregorianCalendar.MONTH) < baseTime.get(GregorianCalendar.MONTH)) {
            int max_day = curTime.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
            result_months += max_day;
            curTime.add(GregorianCalendar.MONTH, 1);
        }
        // Only the month sum needs the sign. The day difference is taken in argument order, so it
        // already has it.
        result_months *= dif_multiplier;

        // Adjust by the difference between the days of the month
        result_days += endTime.get(GregorianCalendar.DAY_OF_MONTH) - startTime.get(GregorianCalendar.DAY_OF_MONTH);
        return result_years + result_months + result_days;
    }

    public static int diferencaDias(Date dataInicial, Date dataFinal, DiasSemana excecao, DiasSemana... outrasExcecoes) {
        Set<DiasSemana> setExcecoes = null;
        if (excecao != null) {
            // A null excecao gives an empty set, so every day counts and outrasExcecoes is
            // ignored.
            setExcecoes = EnumSet.of(excecao, outrasExcecoes);
        } else {
            setExcecoes = Collections.<DiasSemana>emptySet();
        }

        int dias = 0;
        Date data = dataInicial;
        // Half-open range: dataInicial is counted and dataFinal is not. The result is 0 when
        // dataInicial is not before dataFinal. The loop takes one step per day.
        while (data.compareTo(dataFinal) < 0) {
            if (!setExcecoes.contains(getDiaSemana(data))) {
                dias++;
            }
            data = DateUtil.incrementaDia(data);
        }
        return dias;
    }

    /**
     * Calcula a quantidade de dias entre o período informado (dataFinal-
     * dataInicial)
     *
     * @param dataInicial
     * @param dataFinal
     * @return
     */
    public static int diferencaDiasUteis(Date dataInicial, Date dataFinal) {
        // Assumir sempre sábado e domingo como dias não-uteis
        return diferencaDias(dataInicial, dataFinal, DiasSemana.SABADO, DiasSemana.DOMINGO);
    }

    public static int diasMes(Date data, DiasSemana excecao, DiasSemana... outrasExcecoes) {
        Date inicioMes = getInicioMes(data);
        // The first day of the next month is the exclusive end, so the whole month is counted.
        Date finalPeriodo = incrementaMes(inicioMes, 1);
        return diferencaDias(inicioMes, finalPeriodo, excecao, outrasExcecoes);
    }

    /**
     * Calcula a quantidade de dias do mês da data informada
     *
     * @param data
     * @return
     */
    public static int diasUteisMes(Date data) {
        //Assumir sempre sábado e domingo como dias não-uteis
        return diasMes(data, DiasSemana.SABADO, DiasSemana.DOMINGO);
    }

    public static int diasTranscorridos(Date data, Date dataInicio, Date dataFim, DiasSemana excecao,
            DiasSemana... outrasExcecoes) {
        // A reference date before the period counts nothing.
        if (data.compareTo(dataInicio) < 0) {
            return 0;
        }
        if (data.compareTo(dataFim) > 0) {
            // Adding one day makes dataFim inclusive. A reference date past the end counts the
            // whole period.
            return diferencaDias(dataInicio, incrementaDia(dataFim), excecao, outrasExcecoes);
        }
        return diferencaDias(dataInicio, incrementaDia(data), excecao, outrasExcecoes);
    }

    public static int diasUteisTranscorridos(Date data, Date dataInicio, Date dataFim) {
        //Assumir sempre sábado e domingo como dias não-uteis
        return diasTranscorridos(data, dataInicio, dataFim, DiasSemana.SABADO, DiasSemana.DOMINGO);
    }

    /**
     * Combina uma data e uma hora. A data retornada usará a data de
     * <code>data</code> e a hora, minutos, segundos e milisegundos de
     * <code>hora</code>.
     */
    public static Date combinaDataHora(Date data, Date hora) {
        if (data == null) {
            // If one side is null, the other is returned unchanged. Both null gives null.
            return hora;
        } else if (hora == null) {
            return data;
        } else {
            Calendar cal = toCalendar(data);
            Calendar h = toCalendar(hora);
            copia(h, cal,
                    Calendar.HOUR_OF_DAY,
                    Calendar.MINUTE,
                    Calendar.SECOND,
                    Calendar.MILLISECOND);
            return cal.getTime();
        }
    }

    public static java.util.Date paraDataHora(final XMLGregorianCalendar c) {
        return c == null ? null : c.toGregorianCalendar().getTime();
    }

    public static XMLGregorianCalendar toXmlGregorianCalendar(Date data) {
        final GregorianCalendar c = new GregorianCalendar();
        c.setTime(data);
        try {
            // A new factory is created on every call.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        } catch (final Exception e) {
            throw new RuntimeException("Erro ao instanciar o DatatypeFactory", e);
        }
    }

    /**
     * Retorna o mês da data informada
     *
     * @param data
     * @return
     */
    public static int mes(java.util.Date data) {
        Calendar cal = toCalendar(data);
        // Calendar.MONTH is zero-based, so adding 1 gives 1-12.
        return cal.get(Calendar.MONTH) + 1;
    }

    /**
     * Retorna o ano da data informada
     *
     * @param data
     * @return
     */
    public static int ano(java.util.Date data) {
        java.util.Calendar cal = toCalendar(data);
        return cal.get(Calendar.YEAR);
    }

    public static Date removeMilisegundos(Date data) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static SimpleDateFormat getFormat() {
        return format.get();
    }

    private static SimpleDateFormat getFileNameFormat() {
        return fileNameFormat.get();
    }

    private static SimpleDateFormat getTimeFormat() {
        return timeFormat.get();
    }

    public static SimpleDateFormat getShortTimeFormat() {
        return shortTimeFormat.get();
    }

    public static SimpleDateFormat getAmdFormat() {
        return amdFormat.get();
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat.get();
    }

    /**
     * Converte um <code>java.util.Date</code> em <code>java.util.Calendar</code>
     *
     * Encapsula a instrução:
     *
     * <pre>
     *  Calendar cal = Calendar.getInstance();
     *  cal.setTime(data);
     * </pre>
     *
     * @param data
     * @return
     */
    public static Calendar toCalendar(Date data) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);

        return cal;
    }

    /**
     * Copia o valor dos campos indicados de origem para destino.
     *
     * @param origem Calendário origem.
     * @param destino Calendário destino.
     * @param campos Campos que devem ser preenchidos.
     */
    private static void copia(Calendar origem, Calendar destino, int... campos) {
        for (int campo : campos) {
            // Fields are set in the order given, on a lenient Calendar.
            destino.set(campo, origem.get(campo));
        }
    }

    private static ThreadLocal<SimpleDateFormat> criaFormatador(final String formato) {
        return new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(formato);
            }
        };
    }

    public static Date acrescentaDias(Date data, int dias) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(data);
        cal.add(Calendar.DAY_OF_MONTH, dias);
        return cal.getTime();
    }

    /**
     * Converte o XMLGregorianCalendar para Date depois de remover o fuso
     * horário dele, de forma que a conversão use o fuso horário padrão.
     *
     * @param data XMLGregorianCalendar
     * @return Retorna a data, ou null se data for nula.
     */
    public static Date getDateSemTimeZone(XMLGregorianCalendar data) {
        if (data == null) {
            return null;
        }

        // Integer.MIN_VALUE is the undefined-field marker, so toGregorianCalendar falls back to
        // the default zone. This changes the caller's object.
        data.setTimezone(Integer.MIN_VALUE);
        return data.toGregorianCalendar().getTime();
    }

    public static boolean temHora(Date dataHora) {
        // True unless the time is exactly midnight to the second; milliseconds are not considered.
        // A null argument yields true.
        return !"00:00:00".equals(horaParaString(dataHora));
    }

    /**
     * Verifica se a data está no horário de verão na timezone fornecida
     *
     * @param data Data
     * @param tz Timezone
     * @return
     */
    public static boolean isHorarioVerao(Date data, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(data);

        // DST_OFFSET is positive only while daylight time is in effect in tz.
        int offset = cal.get(Calendar.DST_OFFSET);
        return offset > 0;
    }

    /**
     * Verifica se a data está no horário de verão na timezone default
     *
     * @param data Data
     * @return
     */
    public static boolean isHorarioVerao(Date data) {
        return DateUtil.isHorarioVerao(data, TimeZone.getDefault());
    }

}
