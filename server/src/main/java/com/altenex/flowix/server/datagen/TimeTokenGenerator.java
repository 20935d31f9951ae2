/*
 * Produces random date and time values for the PostgreSQL type in oid, as Instants that lie
 * between the min and max options, read with the options' format pattern. getToken uses a value
 * from fromValues when there is one. Otherwise it may return null, or it asks Faker for an instant
 * between the parsed bounds. Types without a zone (DATE, TIME, TIMESTAMP) are read and written in
 * the system default zone, and time-only types are pinned to the current date. getTokenAsString
 * formats the instant with the same pattern, so output has the same layout as the bounds.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.postgresql.Oid;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.BiFunction;

import net.datafaker.Faker;

public final class TimeTokenGenerator extends BaseTokenGenerator<Instant> {

  /**
   * One Faker per generator, used only for the between draws.
   */
  private final Faker faker = new Faker();

  public TimeTokenGenerator(Oid oid, DataGenOptions options) {
    super(oid, options);
  }

  @Override
  public Instant getToken() {
    // The pattern is checked here before any bound is parsed; convert and getTokenAsString build
    // their formatters without this check.
    String pattern = options.format();
    if (pattern.isEmpty()) {
      throw new IllegalStateException("Format is empty");
    }

    // Random generation runs only when fromValues supplies nothing. The null check comes before
    // any bound is parsed, so a null can be returned even when the bounds would not parse.
    return fromValues().orElseGet(() -> {
      if (shouldGenerateNull()) {
        return new SelectedValue<>(null);
      }
      Instant value = switch (oid) {
        case DATE -> getValue(this::instantFromDate);
        case TIME -> getValue(this::instantFromTime);
        case TIMESTAMP -> getValue(this::instantFromDateTime);
        // min and max each carry their own offset, which can differ, so each is turned into an
        // absolute instant on the current date.
        case TIMETZ -> {
          DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(pattern);
          OffsetTime minOffset = OffsetTime.parse(options.min(), timeFormatter);
          OffsetTime maxOffset = OffsetTime.parse(options.max(), timeFormatter);
          // LocalDate.now() is the date in the system default zone, so the same bounds give
          // different instants on different days.
          Instant minInstant = minOffset.atDate(LocalDate.now()).toInstant();
          Instant maxInstant = maxOffset.atDate(LocalDate.now()).toInstant();
          yield faker.timeAndDate().between(minInstant, maxInstant);
        }
        // A full date, time and offset fix each bound to one instant, with no dependence on the
        // system zone.
        case TIMESTAMPTZ -> {
          DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
          OffsetDateTime minOffset = OffsetDateTime.parse(options.min(), formatter);
          OffsetDateTime maxOffset = OffsetDateTime.parse(options.max(), formatter);
          Instant min = minOffset.toInstant();
          Instant max = maxOffset.toInstant();
          yield faker.timeAndDate().between(min, max);
        }
        default -> throw new IllegalStateException("Unsupported oid");
      };
      return new SelectedValue<>(value);
    }).value();
  }

  @Override
  Instant convert(String text) throws NumberFormatException {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(options.format());
    return switch (oid) {
      case DATE -> instantFromDate(text, formatter);
      case TIME -> instantFromTime(text, formatter);
      case TIMESTAMP -> instantFromDateTime(text, formatter);
      // Time text is pinned to today, as the generated bounds are, so parsed values and generated
      // values fall on the same day.
      case TIMETZ -> OffsetTime.parse(text, formatter).atDate(LocalDate.now()).toInstant();
      case TIMESTAMPTZ -> OffsetDateTime.parse(text, formatter).toInstant();
      default -> throw new IllegalStateException("Unsupported oid");
    };
  }

  @Override
  public String getTokenAsString() {
    final Instant value = getToken();
    if (value == null) {
      return null;
    }
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(options.format());
    return switch (oid) {
      // Local types were built in the system zone, so formatting in that zone gives back the
      // wall-clock text: with "HH:mm" bounds "09:00" and "17:00", output falls between those.
      case DATE, TIME, TIMESTAMP -> formatter.format(value.atZone(ZoneId.systemDefault()));
      case TIMETZ -> {
        // The drawn instant no longer has the bounds' offset, so it is shifted to the offset from
        // getOffset: with pattern "HH:mmXXX" and min "08:00+02:00", an instant at 06:30Z prints as
        // "08:30+02:00".
        OffsetTime offsetTime = OffsetDateTime.ofInstant(value, ZoneId.systemDefault())
            .withOffsetSameInstant(getOffset(formatter))
            .toOffsetTime();
        yield offsetTime.format(formatter);
      }
      case TIMESTAMPTZ -> formatter.format(value.atOffset(getOffset(formatter)));
      default -> throw new IllegalStateException("Unsupported oid");
    };
  }

  /**
   * Picks the offset to print. It uses the first comma-separated entry of values that is not a
   * null literal, or min when values is empty or holds only null literals. Parsing through
   * OffsetTime reads the offset from either time or date-time text.
   */
  private ZoneOffset getOffset(DateTimeFormatter formatter) {
    String valueWithOffset = options.min();
    if (!options.values().isEmpty()) {
      valueWithOffset = Arrays.stream(options.values().split(","))
          .map(String::trim)
          .filter(value -> !isNullLiteral(value))
          .findFirst()
          .orElse(options.min());
    }
    return OffsetTime.parse(valueWithOffset, formatter).getOffset();
  }

  /**
   * Both bounds go through the same parser and formatter, so min and max must both be in the
   * layout of the type.
   */
  private Instant getValue(BiFunction<String, DateTimeFormatter, Instant> instantParser) {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(options.format());
    Instant min = instantParser.apply(options.min(), formatter);
    Instant max = instantParser.apply(options.max(), formatter);
    return faker.timeAndDate().between(min, max);
  }

  private Instant instantFromDate(String value, DateTimeFormatter formatter) {
    // A date maps to its midnight in the system default zone.
    return LocalDate.parse(value, formatter).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
  }

  private Instant instantFromTime(String value, DateTimeFormatter formatter) {
    return LocalTime.parse(value, formatter)
        .atDate(LocalDate.now())
        .atZone(ZoneId.systemDefault())
        .toInstant();
  }

  private Instant instantFromDateTime(String value, DateTimeFormatter formatter) {
    // Wall-clock text is placed in the system default zone; in a daylight-saving gap java.time
    // shifts the time forward, and in an overlap it takes the earlier offset.
    return LocalDateTime.parse(value, formatter).atZone(ZoneId.systemDefault()).toInstant();
  }
}
