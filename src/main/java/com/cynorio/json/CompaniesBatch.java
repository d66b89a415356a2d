/*
 * Pairs one city with an array of companies.
 */
package com.cynorio.json;

public class CompaniesBatch {
    public City city;
    public Company[] companies;
}
