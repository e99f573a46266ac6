package com.sytetor.whatsthelyric.ui;

import com.sytetor.whatsthelyric.model.Sale;

/**
 * Provides an interface for an object that can accept a selected sale
 */
public interface SaleListener {
  /**
   * Receives the type of the sale that was selected.
   */
  void onSaleSelected(Sale.SaleType saleType);
}
