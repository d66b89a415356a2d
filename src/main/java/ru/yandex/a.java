/*
 * Declares an empty public class with no fields or methods.
 */
package ru.yandex;

public class a {
}
